/*
 * Adapts EPExConfiguration to the topic interfaces. Topic name and partition count are read from
 * the held configuration on each call. Topic properties come from KafkaActorRequestQueueConfigs
 * and do not depend on that configuration.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.appian.kafka.TopicConfiguration;
import com.torneno.expr.server.environment.epex.EPExConfiguration;

import java.util.Map;
import java.util.Objects;

/**
 * Topic name, partition count and topic properties for the EPEx kafka topic, read from the
 * EPEx configuration
 */
public class EPExKafkaTopicConfiguration implements TopicConfiguration, EPExKafkaTopic {
  private final EPExConfiguration config;

  public static EPExKafkaTopicConfiguration create(EPExConfiguration config) {
    return new EPExKafkaTopicConfiguration(config);
  }

  /**
   * Package-private; code outside this package builds instances through create.
   */
  EPExKafkaTopicConfiguration(EPExConfiguration config) {
    this.config = Objects.requireNonNull(config);
  }

  public Map<String, String> getTopicConfigurationMap() {
    return KafkaActorRequestQueueConfigs.getTopicProperties();
  }

  @Override
  public String getTopicName() {
    return config.getTopicName();
  }

  @Override
  public int getNumPartitions() {
    return config.getEPExPartitionCount();
  }
}
