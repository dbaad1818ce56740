package com.torneno.expr.server.environment.epex.metrics;

/** Holds a worker's transactional metrics until its transaction commits (recorded) or fails (dropped). */
public interface TransactionalMetricManager {
  /**
   * Adding only holds the metric; nothing is observed until commitMetrics.
   */
  void addMetricToTransaction(TransactionalMetric transactionalMetric);

  /** Records the held metrics, and drops them. */
  void commitMetrics();

  /** Drops the held metrics. */
  void clear();
}
