package com.appian.kafka;

/**
 * Stand-in for the maker's message handler: turns a topic's objects into Kafka message values
 * and back. {@link KafkaTopicManager}'s consumers read a registered topic through it.
 */
public interface KafkaMessageHandler<T> {
  byte[] toKafkaMessageValue(T obj) throws Exception;

  T fromKafkaMessageValue(byte[] value) throws Exception;
}
