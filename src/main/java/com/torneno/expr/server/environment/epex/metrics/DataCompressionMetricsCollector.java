/*
 * Registers, under the data_compression subsystem, a gauge that sums compressed bytes and a
 * histogram of compress and decompress durations labelled by operation, both built with the
 * inherited builder methods. Durations arrive in milliseconds and are converted to seconds before
 * being observed, and DataCompressionMetricsRecorder reports into the shared static instance.
 */
package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * EPEx metrics relating to data compression.
 * Tracks both the time taken and amount of data compressed.
 */
public final class DataCompressionMetricsCollector extends ActorExecutorMetricsCollector {
   private static final String COMPRESSION_SUBSYSTEM = "data_compression";
   /**
    * Upper bounds are in seconds, so a 30 ms call becomes 0.03 and lands in the 0.05 bucket.
    */
   private static final double[] COMPRESSION_DURATION_BUCKETS = new double[] { .0025, .005, .01, .025, .05, .25 };
   private static final String COMPRESSION_OPERATION_LABEL = "compressionOperation";

   public static final DataCompressionMetricsCollector COMPRESSION_METRICS_COLLECTOR = new DataCompressionMetricsCollector();

   public DataCompressionMetricsCollector() {
      // The super call runs before the field initializers below, so the base class is set up
      // before they build the metrics.
      super(COMPRESSION_SUBSYSTEM);
   }

   private final Gauge bytesCompressed = buildGauge(
           EPExMetricName.DRIVER_COMPRESSED_BYTES.getMetricName(),
           "Bytes compressed during mutate operations"
   );

   private final Histogram compressionDuration = buildHistogram(
           EPExMetricName.DRIVER_COMPRESSION_DURATION.getMetricName(),
           "Time taken of driver compress/decompress calls (seconds)",
           COMPRESSION_DURATION_BUCKETS, COMPRESSION_OPERATION_LABEL
   );

   public void recordCompressedBytes(long compressedBytes) {
      bytesCompressed.inc(compressedBytes);
   }

   public void recordCompressionDuration(long processingTimeMs, CompressionOperation operation) {
      compressionDuration.labels(operation.getLabelName()).observe(millisToSeconds(processingTimeMs));
   }
}
