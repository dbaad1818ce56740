package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

import java.util.Map;

import org.apache.log4j.Logger;

/** Tags and spans of the current trace; without a tracer they are logged at trace level. */
public final class TracingHelper {
  private static final Logger LOG = Logger.getLogger(TracingHelper.class);
  /**
   * One tracer serves the static calls; it is a different instance from the Spring bean.
   */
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

  public static void setTag(AllowedStringTags tag, String value) {
    // The tracer calls back into setTag(String, Object), with the enum constant's name as the key.
    TRACER.setTag(tag, value);
  }

  /** A span under the current one (here, every span). */
  public static CloseableSpan createCloseableSpanIfParent(String name) {
    // This and createCloseableSpanWithoutParent make the same plain timed span.
    return createCloseableSpan(name);
  }

  /** A span that starts a trace of its own. */
  public static CloseableSpan createCloseableSpanWithoutParent(String name) {
    return createCloseableSpan(name);
  }

  public static CloseableSpan createDebugCloseableSpanIfParent(String name, String contextName) {
    return TRACER.createDebugCloseableSpan(name, contextName);
  }

  /** A span that another thread continues; with no tracing system there is nothing to carry over. */
  public static ContinuableSpan createDebugContinuableSpan(String contextName) {
    CloseableSpan span = createCloseableSpan(contextName);
    return new ContinuableSpan() {
      @Override
      public void continueInNewThread() {
      }

      @Override
      public void close() {
        // Closing logs the inner span's time, so a span closed twice logs twice.
        span.close();
      }
    };
  }

  /** Puts the current trace's context into the map, to be carried with a request; no tracing system has one here. */
  public static void injectTextMap(Map<String, String> textMap) {
  }
}
