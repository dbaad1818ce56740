package com.torneno.tracing;

/** A span that work handed to another thread continues. */
public interface ContinuableSpan extends CloseableSpan {
  /** Marks the span as continued by the thread that calls this. */
  void continueInNewThread();
}
