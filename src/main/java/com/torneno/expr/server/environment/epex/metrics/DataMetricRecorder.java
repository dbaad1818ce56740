package com.torneno.expr.server.environment.epex.metrics;

/** Records a driver operation that moves data: its duration, the bytes moved and the items observed. */
public class DataMetricRecorder extends OperationMetricRecorder {
  DataMetricRecorder(DriverMetricsCollector collector, String operation, String metricType, String prefix) {
    super(collector, operation, metricType, prefix);
  }

  /** Counts one item read. */
  public void observe() {
    // Call this once per item; a count known all at once goes through
    // DataMetricQueryCountRecorder.finish.
    collector().recordItems(operation(), metricType(), prefix(), 1);
  }

  public void finish(long bytes) {
    // Adds the bytes first, then ends the operation through finish().
    collector().recordBytes(operation(), metricType(), prefix(), bytes);
    finish();
  }
}
