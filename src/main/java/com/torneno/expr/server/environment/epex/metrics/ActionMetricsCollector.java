/*
 * Times the evaluation of each prepared action in one histogram, labelled by whether it succeeded.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.expr.server.environment.epex.exec.PreparedAction;

import io.prometheus.client.Histogram;

/** Metrics of the actions that processes run. */
public final class ActionMetricsCollector extends ActorExecutorMetricsCollector {
  /**
   * The private constructor and this eager instance register the histogram once, when the class
   * loads; the default registry rejects a second registration of the same name.
   */
  public static final ActionMetricsCollector METRICS_COLLECTOR = new ActionMetricsCollector();

  private final Histogram evaluations = buildHistogram("evaluation_seconds", "Time of action evaluations (seconds)",
      new double[] {.01, .05, .1, .5, 1, 5, 60, 300}, "outcome");

  private ActionMetricsCollector() {
    super("action");
  }

  /** Records the action's evaluation time when closed; it failed unless finished. */
  public OperationMetricRecorder recordActionEval(PreparedAction action) {
    return new OperationMetricRecorder(null, "eval", action.getActorDefinitionUuid(), "") {
      @Override
      protected void record(long millis, boolean succeeded) {
        // A 250 ms evaluation that succeeded is observed as 0.25 s under "success" and counts in
        // the 0.5 bucket and every larger one.
        evaluations.labels(succeeded ? "success" : "failure").observe(millisToSeconds(millis));
      }
    };
  }
}
