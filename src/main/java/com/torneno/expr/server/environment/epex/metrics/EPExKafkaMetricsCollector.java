/*
 * Collects the timings of each transactional producer operation, plus counters of fenced producers
 * and of partitions moved in rebalances. The transaction duration histogram and the error counter
 * are public, so callers observe and increment them directly.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/** Metrics of EPEx's transactional Kafka producers: each operation's duration, transactions, errors and fencing. */
public final class EPExKafkaMetricsCollector extends ActorExecutorMetricsCollector {
  private static final double[] DURATION_BUCKETS = {.001, .005, .01, .025, .05, .1, .25, .5, 1, 2.5, 5, 10};

  public static final EPExKafkaMetricsCollector METRICS = new EPExKafkaMetricsCollector();

  /** The producer operations whose duration is recorded. */
  public enum KafkaOperationLabel {
    /**
     * The constant's name becomes the operation label value, e.g. "SEND_OFFSETS".
     */
    BEGIN, COMMIT, ABORT, SEND_OFFSETS, SEND, METADATA_SEND
  }

  private final Histogram operationDuration = buildHistogram("operation_duration_seconds",
      "Time taken of Kafka producer operations (seconds)", DURATION_BUCKETS, "operation");
  /**
   * Unlabelled and public, so the caller decides when a transaction starts and ends and observes
   * the time itself.
   */
  public final Histogram kafkaTransactions = buildHistogram("transaction_duration_seconds",
      "Time from the start of a Kafka transaction to its commit or abort (seconds)", DURATION_BUCKETS);
  public final Counter kafkaTransactionErrors = buildCounter("transaction_errors", "Kafka transactions aborted");
  private final Counter producerFenced = buildCounter("producer_fenced", "Producers fenced by a newer producer of their transactional id");
  private final Counter partitionRebalances = buildCounter("partition_rebalances_total",
      "Partitions of the main topic assigned to, revoked from or lost by the poller", "event");

  private EPExKafkaMetricsCollector() {
    super("kafka");
  }

  /**
   * The stopwatch is read at this call, so the call must follow the operation directly; any work
   * done in between counts toward the operation's duration.
   */
  public void recordOperation(Stopwatch stopwatch, KafkaOperationLabel label) {
    operationDuration.labels(label.name()).observe(millisToSeconds(stopwatch.measureMillis()));
  }

  public void recordProducerFenced() {
    producerFenced.inc();
  }

  /**
   * Adds the number of partitions, not one per event: revoking 3 partitions adds 3 under that
   * event's label.
   */
  public void recordPartitionRebalance(String event, int partitionCount) {
    partitionRebalances.labels(event).inc(partitionCount);
  }
}
