package com.torneno.expr.server.environment.epex.logging;

import org.apache.log4j.Logger;

/**
 * The log of EPEx's events without the data involved: a failure shows its exception's class, not
 * its message, which may hold process data.
 */
public final class EPExNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(EPExNonSensitiveLogger.class);

  private EPExNonSensitiveLogger() {}

  public static void nsError(String message) {
    LOG.error(message);
  }

  public static void nsError(String message, Throwable t) {
    // t may be null, and then the message is logged alone. The message is logged as given, so it
    // must not hold process data.
    LOG.error(t == null ? message : message + " (" + t.getClass().getName() + ")");
  }

  public static void nsInfo(String message) {
    LOG.info(message);
  }

  public static void nsDebug(String message) {
    // The guard skips the call when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
  }
}
