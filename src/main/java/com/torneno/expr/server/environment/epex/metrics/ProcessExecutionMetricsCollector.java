/*
 * Tracks the lifecycle of processes in Prometheus. Enqueues and starts are plain counters, and
 * every end goes to one counter labelled by outcome. Completed and errored ends also feed two
 * duration histograms through recordEnd: one measured from start, one from enqueue. Stopped and
 * terminated ends only increment the counter. Cancellations have their own counter labelled by how
 * they happened, and a label-free histogram holds error counts.
 */
package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/** Metrics of processes: enqueued, started, completed, errored, stopped, terminated and cancelled. */
public final class ProcessExecutionMetricsCollector extends ActorExecutorMetricsCollector {
  /**
   * Bounds in seconds, up to an hour, because they cover whole processes. For example, a 90 s run
   * is counted in the 300 and 3600 buckets.
   */
  private static final double[] DURATION_BUCKETS = {.1, .5, 1, 5, 10, 60, 300, 3600};

  public static final ProcessExecutionMetricsCollector METRICS_COLLECTOR = new ProcessExecutionMetricsCollector();

  private final Counter enqueued = buildCounter("enqueued_total", "Process actor requests enqueued");
  private final Counter started = buildCounter("started_total", "Processes started");
  private final Counter ended = buildCounter("ended_total", "Processes ended, by outcome", "outcome");
  private final Histogram processDuration = buildHistogram("duration_seconds",
      "Time from a process's start to its end (seconds)", DURATION_BUCKETS, "outcome");
  private final Histogram completionDuration = buildHistogram("completion_duration_seconds",
      "Time from a process's enqueue to its end (seconds)", DURATION_BUCKETS, "outcome");
  private final Counter cancelled = buildCounter("cancelled_total", "Processes cancelled, by the way", "way");
  private final Histogram errorCounts = buildHistogram("error_count", "Errors of a process when one more is recorded",
      new double[] {1, 2, 5, 10, 100});

  private ProcessExecutionMetricsCollector() {
    super("process_execution");
  }

  /**
   * Takes a double so that a batch of enqueued requests is counted in one increment. Prometheus
   * counters reject negative amounts.
   */
  public void recordProcessEnqueue(double count) {
    enqueued.inc(count);
  }

  public void recordProcessStart() {
    started.inc();
  }

  public void recordProcessCompleted(long processDurationMs, long completionDurationMs, String processModelUuid) {
    recordEnd("completed", processDurationMs, completionDurationMs);
  }

  public void recordProcessError(long processDurationMs, long completionDurationMs, String processModelUuid) {
    recordEnd("error", processDurationMs, completionDurationMs);
  }

  /**
   * All three metrics get the same outcome label. So for completed and error, the ended count
   * equals the observation count of each of the two histograms.
   */
  private void recordEnd(String outcome, long processDurationMs, long completionDurationMs) {
    ended.labels(outcome).inc();
    processDuration.labels(outcome).observe(millisToSeconds(processDurationMs));
    completionDuration.labels(outcome).observe(millisToSeconds(completionDurationMs));
  }

  public void recordStoppedProcess() {
    ended.labels("stopped").inc();
  }

  public void recordTerminatedProcess() {
    ended.labels("terminated").inc();
  }

  public void recordErrorCountMetrics(int errorCount) {
    errorCounts.observe(errorCount);
  }

  public void recordCanceledProcess() {
    cancelled.labels("request").inc();
  }

  public void recordCanceledByBulkPredicateProcess() {
    cancelled.labels("bulkPredicate").inc();
  }

  public void recordCanceledByBulkBackgroundProcess() {
    cancelled.labels("bulkBackground").inc();
  }

  public void recordCanceledByDeletionProcess() {
    cancelled.labels("deletion").inc();
  }
}
