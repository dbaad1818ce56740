package com.torneno.expr.server.environment.epex.kafka;

import org.apache.kafka.clients.consumer.Consumer;

/** Makes Kafka consumers of one kind, configured and with their deserializers. */
@FunctionalInterface
public interface KafkaConsumerFactory<K, V> {
  /**
   * Kafka consumers are not thread-safe, so give each polling thread its own.
   */
  Consumer<K, V> createConsumer();
}
