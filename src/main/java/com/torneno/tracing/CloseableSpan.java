package com.torneno.tracing;

/** A trace span that ends when it is closed; without a tracer it only measures and logs its time. */
public interface CloseableSpan extends AutoCloseable {
  /**
   * Redeclared without throws, so try-with-resources needs no catch for close.
   */
  @Override
  void close();
}
