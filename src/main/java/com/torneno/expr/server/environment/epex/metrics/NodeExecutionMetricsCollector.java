/*
 * Counts node starts, completions and failures as Prometheus metrics, and times each completed or
 * failed node in three phases. The constructor is private, so METRICS_COLLECTOR is the only
 * instance. Completions and failures are labelled by model and node uuid. The two five-argument
 * recorders also feed the shared phase histogram through recordTimes, while the two-argument
 * failure recorder only adds to the failure count.
 */
package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/** Metrics of process nodes: starts, completions and failures, with their queue, overhead and processing times. */
public final class NodeExecutionMetricsCollector extends ActorExecutorMetricsCollector {
  /**
   * Upper bounds in seconds. Prometheus buckets are cumulative, so a phase of 0.3 s is counted in
   * the .5 bucket and in every larger one.
   */
  private static final double[] DURATION_BUCKETS = {.01, .05, .1, .5, 1, 5, 10, 60};

  public static final NodeExecutionMetricsCollector METRICS_COLLECTOR = new NodeExecutionMetricsCollector();

  private final Counter starts = buildCounter("process_node_starts_total", "Process nodes started");
  private final Counter completions = buildCounter("node_completions_total", "Nodes completed", "processModelUuid", "nodeUuid");
  private final Counter failures = buildCounter("node_failures_total", "Nodes failed", "processModelUuid", "nodeUuid");
  private final Histogram times = buildHistogram("node_time_seconds", "Time of completed or failed nodes (seconds)",
      DURATION_BUCKETS, "phase");

  private NodeExecutionMetricsCollector() {
    super("node_execution");
  }

  public void recordProcessNodeStart() {
    starts.inc();
  }

  public void recordNodeComplete(String processModelUuid, String nodeUuid, long queueMs, long overheadMs, long processingMs) {
    completions.labels(processModelUuid, nodeUuid).inc();
    recordTimes(queueMs, overheadMs, processingMs);
  }

  public void recordNodeFailure(String processModelUuid, String nodeUuid, long queueMs, long overheadMs, long processingMs) {
    // Delegates the count to the two-argument overload, so both failure paths share one counter
    // increment.
    recordNodeFailure(processModelUuid, nodeUuid);
    recordTimes(queueMs, overheadMs, processingMs);
  }

  public void recordNodeFailure(String processModelUuid, String nodeUuid) {
    failures.labels(processModelUuid, nodeUuid).inc();
  }

  /**
   * The three phases share one histogram and differ only by their phase label, so each call adds
   * exactly one observation per phase. Each millisecond value goes through millisToSeconds first,
   * to match the second-based buckets.
   */
  private void recordTimes(long queueMs, long overheadMs, long processingMs) {
    times.labels("queue").observe(millisToSeconds(queueMs));
    times.labels("overhead").observe(millisToSeconds(overheadMs));
    times.labels("processing").observe(millisToSeconds(processingMs));
  }
}
