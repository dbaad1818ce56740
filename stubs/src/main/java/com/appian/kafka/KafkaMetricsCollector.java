package com.appian.kafka;

/**
 * Stand-in for the maker's consumer metrics: what a queue consumer of {@link KafkaTopicManager}
 * reports.
 */
public interface KafkaMetricsCollector {
  void incrementConsumerRecreation(String topicName);

  void recordNumberInQueueMetric(long numberInQueue, String topicName);
}
