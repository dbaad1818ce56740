package com.torneno.expr.server.environment.epex.metrics;

/** Records a driver query: its duration, the bytes read and the number of items found. */
public class DataMetricQueryCountRecorder extends DataMetricRecorder {
  DataMetricQueryCountRecorder(DriverMetricsCollector collector, String operation, String metricType, String prefix) {
    super(collector, operation, metricType, prefix);
  }

  public void finish(long bytes, int count) {
    // Adds the whole count in one step. Also calling observe() for the same items would count them
    // twice.
    collector().recordItems(operation(), metricType(), prefix(), count);
    finish(bytes);
  }
}
