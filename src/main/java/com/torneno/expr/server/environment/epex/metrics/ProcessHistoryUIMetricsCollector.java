package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Histogram;

/**
 * Latencies of the process history functions that the process history UI calls: each recorder, got
 * when the work starts, records the time taken when it is closed.
 */
public final class ProcessHistoryUIMetricsCollector extends ActorExecutorMetricsCollector {
  private static final double[] LATENCY_BUCKETS_MS = {5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000};
  public static final ProcessHistoryUIMetricsCollector METRICS_COLLECTOR = new ProcessHistoryUIMetricsCollector();

  private final Histogram latency = buildHistogram("latency_ms", "Time taken of process history UI operations (ms)",
      LATENCY_BUCKETS_MS, "operation");

  private ProcessHistoryUIMetricsCollector() {
    super("process_history_ui");
  }

  /**
   * Each call starts a new stopwatch. Close the result in try-with-resources so the latency is
   * recorded even when the work throws.
   */
  public LatencyRecorder recordGetElasticProcessHistoryFunctionLatency() {
    return new LatencyRecorder("getElasticProcessHistory");
  }

  public LatencyRecorder recordHistoryEventToRecordLatency() {
    return new LatencyRecorder("historyEventToRecord");
  }

  public LatencyRecorder recordPvReconstructionLatency() {
    return new LatencyRecorder("pvReconstruction");
  }

  /** Records the time from its making to its closing under its operation. */
  public final class LatencyRecorder implements AutoCloseable {
    private final String operation;
    private final Stopwatch stopwatch = new Stopwatch();

    private LatencyRecorder(String operation) {
      this.operation = operation;
    }

    @Override
    public void close() {
      // Each close observes once, so closing twice records two latencies.
      latency.labels(operation).observe(stopwatch.measureMillis());
    }
  }
}
