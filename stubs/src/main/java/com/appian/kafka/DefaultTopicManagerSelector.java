package com.appian.kafka;

import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.TopicManager;

/**
 * Stand-in for the maker's single-cluster selector: every topic is on the one cluster.
 */
public class DefaultTopicManagerSelector implements TopicManagerSelector {
  private final TopicManager topicManager;
  private final KafkaTopology kafkaTopology;

  public DefaultTopicManagerSelector(TopicManager topicManager, KafkaTopology kafkaTopology) {
    this.topicManager = topicManager;
    this.kafkaTopology = kafkaTopology;
  }

  @Override
  public KafkaTopology selectTopology(String topicName) {
    return kafkaTopology;
  }

  @Override
  public TopicManager selectTopicManager(String topicName) {
    return topicManager;
  }
}
