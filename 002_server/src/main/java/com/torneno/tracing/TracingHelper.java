package com.torneno.tracing;

import org.apache.log4j.Logger;

/** Tags of the current trace span; without a tracer they are logged at trace level. */
public final class TracingHelper {
  private static final Logger LOG = Logger.getLogger(TracingHelper.class);

  private TracingHelper() {}

  public static void setTag(String name, Object value) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("tag " + name + "=" + value);
    }
  }
}
