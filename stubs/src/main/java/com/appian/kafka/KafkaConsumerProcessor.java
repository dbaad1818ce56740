package com.appian.kafka;

import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the maker's consumer processor: takes the batches of messages that a queue
 * consumer of {@link KafkaTopicManager} has read.
 */
public interface KafkaConsumerProcessor<T> {
  /**
   * Processes a batch in order; returns how many of the first messages are done (the rest are
   * offered again).
   */
  int processMessages(List<T> messages);

  Class<T> getSupportedMessageType();

  /** Adjusts the consumer's properties (brokers, security) before it is created. */
  void overrideConsumerProperties(Properties consumerProperties);
}
