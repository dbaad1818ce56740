package com.torneno.common.monitoring;

/** Records how often the product's features are used, by metric key. */
public interface ProductMetricsRecorder {
  /** Counts the use of the metric's feature the given number of times. */
  void recordProductMetricsDataWithCount(String metricKey, int count);

  /** Counts one use of the metric's feature. */
  default void recordProductMetric(String metricKey) {
    // One use is a count of 1; how counts are kept is up to the implementation.
    recordProductMetricsDataWithCount(metricKey, 1);
  }
}
