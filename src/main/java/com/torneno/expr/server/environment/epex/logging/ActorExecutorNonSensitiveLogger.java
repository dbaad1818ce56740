package com.torneno.expr.server.environment.epex.logging;

import org.apache.log4j.Logger;

/** Logs the life of the executor's thread pool without process data. */
public final class ActorExecutorNonSensitiveLogger {
  /**
   * This class holds only static methods.
   */
  private ActorExecutorNonSensitiveLogger() {}

  /**
   * Uses the caller's logger, so the line appears under the caller's category.
   */
  public static void nsInfoAllThreadsShutdownGracefully(Logger log) {
    log.info("All actor executor threads shut down gracefully");
  }

  /**
   * The count of threads that have not shut down yet.
   */
  public static void nsInfoWaitingOnThreadShutdown(Logger log, int notShutDownCount) {
    log.info("Waiting on " + notShutDownCount + " actor executor threads to shut down");
  }
}
