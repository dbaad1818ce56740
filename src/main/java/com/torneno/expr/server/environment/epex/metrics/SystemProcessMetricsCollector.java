/*
 * Times system process evaluations in a histogram labelled by the process's actor definition uuid
 * and by outcome, and counts process cleanups and timer registrations. Evaluation timing reuses
 * the stopwatch and finish flag of OperationMetricRecorder. It overrides record, so the result
 * lands in this collector instead of a driver collector.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.expr.server.environment.epex.exec.PreparedSystemProcess;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/** Metrics of the system processes: their evaluations, cleanups and timer registrations. */
public final class SystemProcessMetricsCollector extends ActorExecutorMetricsCollector {
  public static final SystemProcessMetricsCollector METRICS_COLLECTOR = new SystemProcessMetricsCollector();

  private final Histogram evaluations = buildHistogram("evaluation_seconds", "Time of system process evaluations (seconds)",
      new double[] {.01, .05, .1, .5, 1, 5, 60}, "systemProcess", "outcome");
  private final Counter cleanups = buildCounter("cleanups_total", "Process cleanups run");
  private final Counter timerRegistrations = buildCounter("timer_registrations_total", "Timer events registered");

  private SystemProcessMetricsCollector() {
    super("system_process");
  }

  /** Records the evaluation's time when closed; it failed unless finished. */
  public OperationMetricRecorder recordSystemProcessEval(PreparedSystemProcess systemProcess) {
    String name = systemProcess.getActorDefinitionUuid();
    // The null collector is never touched: the base class uses it only in record, which is
    // overridden below. Each recorder captures its own name, so concurrent evaluations are
    // labelled separately.
    return new OperationMetricRecorder(null, "eval", name, "") {
      @Override
      protected void record(long millis, boolean succeeded) {
        evaluations.labels(name, succeeded ? "success" : "failure").observe(millisToSeconds(millis));
      }
    };
  }

  public void recordProcessCleanup() {
    cleanups.inc();
  }

  public void recordProcessTimerRegistration() {
    timerRegistrations.inc();
  }
}
