package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * The transactional producers of a worker, one per partition of the main topic that it polls:
 * each partition's actor request queue and metadata producer share the producer of the
 * partition's transactional id.
 */
public interface KafkaProducers {
  /**
   * Used when a partition leaves the worker, when its transaction fails and when the worker ends.
   */
  void removeProducer(int partition);

  ConsumerGroupMetadata getConsumerGroupMetadata(String topicName);

  String getMainTopicName();

  String getSideEffectTopicName();

  void closeProducers();

  ExternalActorRequestQueue getExternalQueue(TopicPartition topicPartition);

  EPExKafkaProducer getMetadataProducer(int partition);

  /** The transactional id of the producer of a main topic partition: one per partition, stable across restarts. */
  default String getTransactionalId(TopicPartition topicPartition) {
    // For example, partition 3 of topic t gives epex.producer.t-3, with the site prefix in front
    // when multi-tenant. Keeping the id stable lets Kafka fence an older producer with the same
    // id.
    return MultiTenantKafkaTopology.multiTenantPrefix("epex.producer." + topicPartition.topic() + "-" + topicPartition.partition());
  }
}
