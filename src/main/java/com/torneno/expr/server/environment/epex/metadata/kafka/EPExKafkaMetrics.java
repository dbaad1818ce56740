/*
 * Publishes Prometheus metrics for the EPEx metadata Kafka consumers under one subsystem, with
 * every series labelled by topic. Callers pass a topic name and, for timings, a running Stopwatch;
 * the counter accumulates consumer recreations, while each gauge keeps only the latest value per
 * topic. The two timing methods convert elapsed milliseconds to seconds, store them, and return
 * the same figure so the caller can reuse it.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;
import com.torneno.process.kafka.KafkaTopicPrefixes;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

import java.util.concurrent.TimeUnit;

public class EPExKafkaMetrics extends ServiceMetricsCollector implements KafkaMetricsCollector {

  /**
   * Prefix of every metric name built by this collector, passed to the parent constructor.
   */
  private static final String SUBSYSTEM = KafkaTopicPrefixes.EPEX.getPrefixWithoutDot() + "_metadata_kafka";
  private static final String TOPIC_LABEL = "topic";

  /**
   * Counts up once per call and never resets, so the rate over time shows how often consumers are
   * rebuilt.
   */
  private final Counter consumerRecreationCounter = buildCounter("consumer_recreations_total",
      "total number of times the kafka consumer has died and been recreated" + OldMetricsHandlerUtil.provideRenameSuffix(SUBSYSTEM, "consumer_recreations_total"), "topic");
  private final Gauge consumerLatencyGauge = buildGauge("consumer_latency_seconds",
      "latency between poll and end of processing process metadata events in seconds", "topic");
  private final Gauge consumerProcessingTimeGauge =  buildGauge("consumer_processing_time_seconds",
      "latency of processing process metadata events in seconds", "topic");
  private final Gauge numberOfObjectsInProcessMetadataQueueGauge = buildGauge("messages_in_queue_total",
      "size of process metadata event queue", "topic");

  public EPExKafkaMetrics() {
    super(SUBSYSTEM);
  }

  public void incrementConsumerRecreation(String topicName) {
    consumerRecreationCounter.labels(topicName).inc();
  }

  public double recordLatency(final Stopwatch stopwatch, String topicName) {
    // Divides by 1000.0 to keep fractions, so 1500 ms becomes 1.5 s instead of 1.
    double seconds = stopwatch.measureMillis() / (double) TimeUnit.SECONDS.toMillis(1);
    consumerLatencyGauge.labels(topicName).set(seconds);
    return seconds;
  }

  /**
   * Sets the processing-time gauge, overwriting the previous value for this topic.
   */
  public double recordCurrentTimeSpentProcessing(final Stopwatch stopwatch, String topicName) {
    double seconds = stopwatch.measureMillis() / (double) TimeUnit.SECONDS.toMillis(1);
    consumerProcessingTimeGauge.labels(topicName).set(seconds);
    return seconds;
  }

  /**
   * Overwrites the gauge with the current queue size for the topic.
   */
  public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    numberOfObjectsInProcessMetadataQueueGauge.labels(topicName).set(numberInQueue);
  }
}
