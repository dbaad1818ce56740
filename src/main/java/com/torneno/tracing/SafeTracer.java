package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

import org.apache.log4j.Logger;

/**
 * The tracer of this process. With no tracing system here, a span logs its name and duration at
 * trace level, and its tags go to {@link TracingHelper}; a debug span is a span of its context.
 */
public class SafeTracer {
  private static final Logger LOG = Logger.getLogger(SafeTracer.class);

  public CloseableSpan createCloseableSpan(String name) {
    // The clock starts when the span is made, not when its work begins.
    long start = System.nanoTime();
    return () -> {
      if (LOG.isTraceEnabled()) {
        // Integer division to microseconds: 2,345,678 ns logs as 2345 us.
        LOG.trace("span " + name + " took " + (System.nanoTime() - start) / 1000 + " us");
      }
    };
  }

  public CloseableSpan createDebugCloseableSpan(String name, String contextName) {
    // contextName is ignored, so a debug span is timed like any other.
    return createCloseableSpan(name);
  }

  public void setTag(String name, Object value) {
    TracingHelper.setTag(name, value);
  }

  public void setTag(AllowedStringTags tag, String value) {
    TracingHelper.setTag(tag.name(), value);
  }

  public void setTagDebug(String name, Object value) {
    TracingHelper.setTag(name, value);
  }

  public void setTagDebug(AllowedStringTags tag, String value) {
    TracingHelper.setTag(tag.name(), value);
  }
}
