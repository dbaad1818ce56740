package com.appian.komodo.util.kafka;

import java.util.Map;

/**
 * Stand-in for the maker's topic configuration: the topic-level Kafka settings (such as
 * {@code message.timestamp.type}) to create each topic with, by topic name.
 */
public class KafkaTopicConfiguration {
  private final Map<String, Map<String, String>> configurationByTopic;

  public KafkaTopicConfiguration(Map<String, Map<String, String>> configurationByTopic) {
    this.configurationByTopic = Map.copyOf(configurationByTopic);
  }

  public Map<String, String> getTopicConfiguration(String topicName) {
    return configurationByTopic.getOrDefault(topicName, Map.of());
  }
}
