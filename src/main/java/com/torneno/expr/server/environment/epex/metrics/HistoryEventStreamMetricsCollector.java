package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Metrics of the history event stream: the events and bins of each finished process, the size of the
 * serialized events by serialization strategy, and the records that could not be read back.
 */
public final class HistoryEventStreamMetricsCollector extends ActorExecutorMetricsCollector {
  /**
   * The only instance, since the constructor is private.
   */
  public static final HistoryEventStreamMetricsCollector METRICS_COLLECTOR = new HistoryEventStreamMetricsCollector();

  public final Histogram historyEventMessageEmissionsPerProcess = buildHistogram("messages_per_process",
      "History events emitted by a process", new double[] {1, 5, 10, 50, 100, 500, 1000});
  public final Histogram historyEventBinsPerProcess = buildHistogram("bins_per_process",
      "Event bins holding a process's history events", new double[] {1, 2, 5, 10, 50});
  /**
   * Labelled by strategy: each distinct strategy string passed in makes its own child series of
   * this histogram.
   */
  private final Histogram serializedEventBytes = buildHistogram("serialized_event_bytes",
      "Size of a serialized history event", new double[] {100, 1_000, 10_000, 100_000, 1_000_000}, "strategy");
  private final Counter deserializationErrors = buildCounter("deserialization_errors_total",
      "Metadata records that could not be read back", "strategy");

  private HistoryEventStreamMetricsCollector() {
    super("history_event_stream");
  }

  /**
   * A 250-byte event falls in the 1,000 bucket and every bucket above it, because Prometheus
   * buckets are cumulative.
   */
  public void recordSerializedEventBytes(String strategy, int bytes) {
    serializedEventBytes.labels(strategy).observe(bytes);
  }

  public void recordDeserializationError(String strategy) {
    deserializationErrors.labels(strategy).inc();
  }
}
