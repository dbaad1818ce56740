/*
 * Collects a byte count over one compression operation and, on close, reports its elapsed time and
 * byte total to the shared DataCompressionMetricsCollector.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;

/**
 * Utility class for recording metrics for the time taken and bytes compressed by a compression operation.
 */
public class DataCompressionMetricsRecorder implements MetricRecorder {
  private final CompressionOperation compressionOperation;
  private final Stopwatch stopwatch;
  /**
   * Running sum of every captureCompressedBytes call, which stays 0 if none are made.
   */
  private long bytesCompressed;

  public DataCompressionMetricsRecorder(CompressionOperation compressionOperation){
    this.compressionOperation = compressionOperation;
    this.stopwatch = new Stopwatch();
    this.bytesCompressed = 0;
  }

  public void captureCompressedBytes(long numBytes) {
    bytesCompressed += numBytes;
  }

  @Override
  public void close() {
    // Elapsed time is read from the stopwatch created in the constructor.
    DataCompressionMetricsCollector.COMPRESSION_METRICS_COLLECTOR.recordCompressionDuration(stopwatch.measureMillis(), this.compressionOperation);
    DataCompressionMetricsCollector.COMPRESSION_METRICS_COLLECTOR.recordCompressedBytes(bytesCompressed);
  }
}
