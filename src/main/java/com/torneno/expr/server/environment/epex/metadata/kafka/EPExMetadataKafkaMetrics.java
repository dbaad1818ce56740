/*
 * Records Prometheus metrics for the process metadata consumer: one counter and three gauges, all
 * static, registered once when the class loads and labelled by topic name. Each instance method
 * writes one of them for the given topic, so every instance shares the same collectors.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.process.kafka.KafkaTopicPrefixes;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

/**
 *   Class used to collect Prometheus metrics for the Kafka Process Metadata Event pipeline.
 *
 * <p>
 *   This class is only used to populate prometheus metric objects.
 * </p>
 *
 * @see io.prometheus.client.Gauge
 * @see io.prometheus.client.Counter
 * @see KafkaMetricsCollector
 */
public class EPExMetadataKafkaMetrics implements KafkaMetricsCollector {

  /**
   * The EPEX topic prefix becomes the Prometheus subsystem, which the client places before each
   * metric name.
   */
  static final String SUBSYSTEM = KafkaTopicPrefixes.EPEX.getPrefixWithoutDot();
  static final Counter consumerRecreationCounter = Counter.build()
      .name("consumer_recreations_total").subsystem(SUBSYSTEM).labelNames("topic")
      .help("total number of times the kafka consumer has died and been recreated").register();
  static final Gauge consumerLatencyGauge = Gauge.build().name("consumer_latency_seconds").subsystem(SUBSYSTEM).labelNames("topic")
      .help("latency between poll and end of processing process metadata events in seconds").register();
  static final Gauge consumerProcessingTimeGauge = Gauge.build().name("consumer_processing_time_seconds").subsystem(SUBSYSTEM).labelNames("topic")
      .help("latency of processing process metadata events in seconds").register();
  static final Gauge numberOfObjectsInProcessMetadataQueueGauge = Gauge.build().name("messages_in_queue_total").subsystem(SUBSYSTEM).labelNames("topic")
      .help("size of process metadata event queue").register();

  /**
   * Adds one to the recreation count under this topic's label.
   */
  public void incrementConsumerRecreation(String topicName) {consumerRecreationCounter.labels(topicName).inc();}

  public double recordLatency(Stopwatch stopwatch, String topicName) {
    // Stopwatch milliseconds are converted to seconds, e.g. 2500 ms gives 2.5, and the gauge keeps
    // only this latest value.
    double duration = stopwatch.measureMillis() / 1000.0;
    consumerLatencyGauge.labels(topicName).set(duration);
    return duration;
  }

  public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
    // Uses the same conversion as recordLatency but writes to the processing-time gauge, and also
    // returns the seconds to the caller.
    double duration = stopwatch.measureMillis() / 1000.0;
    consumerProcessingTimeGauge.labels(topicName).set(duration);
    return duration;
  }

  public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    numberOfObjectsInProcessMetadataQueueGauge.labels(topicName).set(numberInQueue);
  }
}
