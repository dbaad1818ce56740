package com.torneno.expr.server.environment.epex.metrics;

/* The set of operations that `DataCompressionMetricsCollector` records durations of. This provides a set of labels for the compression duration metric
we can filter on. */
public enum CompressionOperation {
  DECOMPRESS("decompress"),
  COMPRESS("compress");

  private final String operation;

  CompressionOperation(String operation) {
    this.operation = operation;
  }

  /**
   * The returned string is stored as the histogram label value, so changing it starts a new
   * series.
   */
  public String getLabelName() {
    return operation;
  }
}
