package com.appian.kafka;

import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.TopicManager;

/**
 * Stand-in for the maker's selector of the Kafka cluster that holds a topic: its topology and
 * its topic manager.
 */
public interface TopicManagerSelector {
  KafkaTopology selectTopology(String topicName);

  TopicManager selectTopicManager(String topicName);
}
