package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Histogram;

/** A metric recorded only when the Kafka transaction that it belongs to commits. */
@FunctionalInterface
public interface TransactionalMetric {
  void recordMetric();

  /** An observation of the histogram. */
  static TransactionalMetric ofHistogram(Histogram histogram, double value) {
    // The value is fixed when the metric is made, but the histogram sees it only when recordMetric
    // runs.
    return () -> histogram.observe(value);
  }
}
