package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;

/**
 * Records a driver operation: its duration, and an error when the block closes without
 * {@link #finish()} having been called.
 */
public class OperationMetricRecorder implements MetricRecorder {
  private final DriverMetricsCollector collector;
  private final String operation;
  private final String metricType;
  private final String prefix;
  private final Stopwatch stopwatch = new Stopwatch();
  /**
   * Stays false unless finish() is called, so a block left by an exception records a failed
   * operation.
   */
  private boolean finished;

  OperationMetricRecorder(DriverMetricsCollector collector, String operation, String metricType, String prefix) {
    this.collector = collector;
    this.operation = operation;
    this.metricType = metricType;
    this.prefix = prefix;
  }

  public void finish() {
    finished = true;
  }

  String operation() {
    return operation;
  }

  String metricType() {
    return metricType;
  }

  String prefix() {
    return prefix;
  }

  DriverMetricsCollector collector() {
    return collector;
  }

  @Override
  public void close() {
    // The duration is read from the stopwatch made with this recorder, so it runs from
    // construction to close.
    record(stopwatch.measureMillis(), finished);
  }

  /** Records the operation's duration and whether it finished; a recorder of another collector overrides it. */
  protected void record(long millis, boolean succeeded) {
    collector.recordOperation(operation, metricType, prefix, millis, succeeded);
  }
}
