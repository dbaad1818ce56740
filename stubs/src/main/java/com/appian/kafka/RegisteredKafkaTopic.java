package com.appian.kafka;

/**
 * Stand-in for the maker's registered topic: a topic by name with the handler of its messages.
 * Spring beans of this type are the topics that {@link KafkaTopicManager} can consume.
 */
public interface RegisteredKafkaTopic<T> {
  String getTopicName();

  KafkaMessageHandler<T> getMessageHandler();
}
