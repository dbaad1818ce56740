package com.appian.kafka;

import java.util.Map;

/**
 * Stand-in for the maker's topic configuration bean: a topic to create, with its partition count
 * and topic-level settings. {@link KafkaInAeSpringConfig} gathers them for the topic manager.
 */
public interface TopicConfiguration {
  String getTopicName();

  int getNumPartitions();

  Map<String, String> getTopicConfigurationMap();
}
