/*
 * Exposes, as one gauge, the epoch second at which the executor's thread pool last became ready.
 */
package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Gauge;

/** Metrics of the executor's life: when its pool last became ready. */
public final class EPExLifecycleMetricsCollectorImpl extends ActorExecutorMetricsCollector {
  public static final EPExLifecycleMetricsCollectorImpl METRICS_COLLECTOR = new EPExLifecycleMetricsCollectorImpl();

  private final Gauge executorReady = buildGauge("executor_ready_timestamp_seconds",
      "When the executor's thread pool last started (epoch seconds)");

  private EPExLifecycleMetricsCollectorImpl() {
    super("lifecycle");
  }

  /**
   * Each call overwrites the gauge with the current time, so a restart of the pool shows as the
   * value jumping forward.
   */
  public void recordExecutorReady() {
    executorReady.setToCurrentTime();
  }
}
