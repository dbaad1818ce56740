/*
 * Counts driver commits, reads and read misses, and tracks an in-memory weight gauge under the
 * transactional_driver subsystem. The constructor is private, so callers use the single static
 * METRICS_COLLECTOR.
 */
package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

public final class TransactionalDriverMetricsCollector extends ActorExecutorMetricsCollector {

  private static final String CACHE_SUBSYSTEM = "transactional_driver";

  private final Counter commitToDriverCalls = buildCounterOld(
          EPExMetricName.TRANSACTIONAL_DRIVER_COMMIT.getMetricName(),
          "Count of times we call commitToDriver on the TransactionalDriver"
  );

  /**
   * A gauge rather than a counter because the weight must also be able to go down.
   */
  private final Gauge cacheWeight = buildGauge(
          EPExMetricName.TRANSACTIONAL_DRIVER_WEIGHT.getMetricName(),
          "Size of the TransactionalDriver in memory"
  );

  private final Counter cacheAccesses = buildCounterOld(
          EPExMetricName.TRANSACTIONAL_DRIVER_ACCESSES.getMetricName(),
          "Count of times we read from TransactionalDriver"
  );

  /**
   * Misses are counted apart from accesses, and incrementCacheMisses does not bump cacheAccesses,
   * so a missed read needs both calls.
   */
  private final Counter cacheMisses = buildCounterOld(
          EPExMetricName.TRANSACTIONAL_DRIVER_MISSES.getMetricName(),
          "Count of cache misses when reading from TransactionalDriver"
  );

  public static final TransactionalDriverMetricsCollector METRICS_COLLECTOR = new TransactionalDriverMetricsCollector();

  private TransactionalDriverMetricsCollector() {
    super(CACHE_SUBSYSTEM);
  }

  public void incrementCacheWeight(long weight) {
    cacheWeight.inc(weight);
  }

  public void decrementCacheWeight(long weight) {
    // Reverses incrementCacheWeight for the same amount, so inc 500 then dec 200 leaves 300.
    cacheWeight.dec(weight);
  }

  public double getCacheWeight() {
    return cacheWeight.get();
  }

  public void incrementCacheMisses() {
    cacheMisses.inc();
  }

  public void incrementCacheAccesses() {
    cacheAccesses.inc();
  }

  public void incrementCommitToDriverCalls() {
    commitToDriverCalls.inc();
  }

  public void setCacheWeight(long weight) {
    // Overwrites whatever total the inc and dec calls built up.
    cacheWeight.set(weight);
  }
}
