/*
 * Records in a Prometheus histogram how long each poll's aggregation processing takes, in
 * milliseconds, under a subsystem named from the EPEx prefix without its dot plus
 * _processhistory_aggregations.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;
import com.torneno.process.kafka.KafkaTopicPrefixes;

import io.prometheus.client.Histogram;

import java.time.Duration;
import java.time.Instant;

public class EPExHistoryAggregationsMetricsRecorder extends ServiceMetricsCollector {

    private static final String SUBSYSTEM = KafkaTopicPrefixes.EPEX.getPrefixWithoutDot()
            + "_processhistory_aggregations";
    private final Histogram aggregationRecordProcessingTimeMs = buildHistogram(
            "record_processing_time_ms",
            "Tracks time taken to process aggregation records",
            new double[]{5, 10, 25, 50, 75, 100, 250, 500, 750, 1000, 2000, 5000}
    );

    public EPExHistoryAggregationsMetricsRecorder() {
        super(SUBSYSTEM);
    }

    /**
     * Timing starts at this call; each close of the returned handle adds one observation of the
     * elapsed whole milliseconds, so 7.9 ms is recorded as 7 and falls in the 10 bucket.
     */
    public AutoCloseable recordAggregationRecordProcessingTime() {
        Instant start = Instant.now();
        return () -> aggregationRecordProcessingTimeMs.observe(
                Duration.between(start, Instant.now()).toMillis());
    }
}
