package com.torneno.tracing;

import org.apache.log4j.Logger;

/** Tags and spans of the current trace; without a tracer they are logged at trace level. */
public final class TracingHelper {
  private static final Logger LOG = Logger.getLogger(TracingHelper.class);
  private static final SafeTracer TRACER = new SafeTracer();

  private TracingHelper() {}

  public static void setTag(String name, Object value) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("tag " + name + "=" + value);
    }
  }

  public static CloseableSpan createCloseableSpan(String name) {
    return TRACER.createCloseableSpan(name);
  }
}
