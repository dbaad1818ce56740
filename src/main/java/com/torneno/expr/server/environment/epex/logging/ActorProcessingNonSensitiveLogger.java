/*
 * Two static log calls that write fixed messages carrying only a number, never process data.
 */
package com.torneno.expr.server.environment.epex.logging;

import org.apache.log4j.Logger;

/** Logs the processing of actor results and transactions without process data. */
public final class ActorProcessingNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(ActorProcessingNonSensitiveLogger.class);

  private ActorProcessingNonSensitiveLogger() {}

  /**
   * Logs the negative count it is given, for example "activeCount cannot be < 0, but was [-1]".
   */
  public static void nsErrorActiveCount(int activeCount) {
    LOG.error("activeCount cannot be < 0, but was [" + activeCount + "]");
  }

  /**
   * The value is the configured yield time, which is why the message says "roughly".
   */
  public static void nsInfoExecutionYielded(long executorYieldTimeMinutes) {
    LOG.info("Execution yielded after roughly " + executorYieldTimeMinutes + " minutes");
  }
}
