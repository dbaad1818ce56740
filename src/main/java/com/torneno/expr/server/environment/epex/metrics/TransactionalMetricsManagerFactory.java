package com.torneno.expr.server.environment.epex.metrics;

/** Makes the transactional metric manager of a worker. */
@FunctionalInterface
public interface TransactionalMetricsManagerFactory {
  /**
   * Called to make the manager that holds one worker's metrics until its transaction ends.
   */
  TransactionalMetricManager create();
}
