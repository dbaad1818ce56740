package com.torneno.expr.server.environment.epex.tracing;

import com.torneno.tracing.TracingHelper;

import org.apache.log4j.Logger;

/** Logging and trace tagging shared by EPEx. */
public final class EPExTracingUtils {
  private EPExTracingUtils() {}

  /** Logs the failure and tags the current span with it. */
  public static void logAndAddToTrace(Logger log, String message, Throwable t) {
    log.error(message, t);
    TracingHelper.setTag("error", message + " " + t);
  }

  /** Logs the failure by its own message and tags the current span with it. */
  public static void logAndAddToTrace(Logger log, Throwable t) {
    logAndAddToTrace(log, t.getMessage(), t);
  }
}
