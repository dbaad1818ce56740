package com.torneno.expr.server.environment.epex.logging;

import org.apache.log4j.Logger;

/** Logs the history aggregation consumer's events without the aggregations' data. */
public final class ProcessHistoryAggregationNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(ProcessHistoryAggregationNonSensitiveLogger.class);

  private ProcessHistoryAggregationNonSensitiveLogger() {}

  /**
   * Takes no arguments, so no data of the consumer can reach this line.
   */
  public static void nsInfoKafkaShutdown() {
    LOG.info("The process history aggregation consumer has stopped");
  }
}
