package com.torneno.expr.server.environment.epex.metrics;

/** Records a metric when closed, at the end of a try-with-resources block. */
public interface MetricRecorder extends AutoCloseable {
  /**
   * Redeclared without throws Exception, so try-with-resources needs no catch for the close.
   */
  @Override
  void close();
}
