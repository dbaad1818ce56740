/*
 * Maps partition numbers onto a KafkaProducerManager keyed by main log TopicPartition. Every
 * partition number or incoming TopicPartition is rebuilt against the main topic name before it
 * reaches the manager. As a result, the external queue and the metadata producer for one partition
 * resolve through the same transactional id and share one producer. Consumer group metadata
 * lookups go straight to the supplied function.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;

import java.util.Objects;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Class which implements {@link KafkaProducers}.
 */
final class KafkaProducersImpl implements KafkaProducers {
  
  private final KafkaProducerManager kafkaProducerManager;
  private final String mainTopicName;
  private final String sideEffectLogTopicName;
  private final Function<String, ConsumerGroupMetadata> consumerGroupMetadataSupplier;
  
  KafkaProducersImpl(
      EPExWorkerKafkaInitializer kafkaInitializer,
      Function<String, ConsumerGroupMetadata> consumerGroupMetadataSupplier) {
    Objects.requireNonNull(kafkaInitializer);
    this.mainTopicName = Objects.requireNonNull(kafkaInitializer.mainTopicName());
    this.sideEffectLogTopicName = Objects.requireNonNull(kafkaInitializer.sideEffectLogTopicName());
    this.consumerGroupMetadataSupplier = Objects.requireNonNull(consumerGroupMetadataSupplier);
    // The manager is created here rather than passed in, with this object's getTransactionalId as
    // its resolver, so every producer lookup and removal maps partitions to transactional ids
    // through that method.
    this.kafkaProducerManager = new KafkaProducerManager(kafkaInitializer, this::getTransactionalId);
  }
  
  @Override
  public void removeProducer(int partition) {
    TopicPartition mainTopicPartition = new TopicPartition(mainTopicName, partition);
    // Drops the queue and closes the producer for this main log partition. A later
    // getExternalQueue or getMetadataProducer call for the same partition lazily creates new ones.
    kafkaProducerManager.removeProducer(mainTopicPartition);
  }
  
  @Override
  public ConsumerGroupMetadata getConsumerGroupMetadata(String topicName) {
    return consumerGroupMetadataSupplier.apply(topicName);
  }
  
  @Override
  public String getMainTopicName() {
    return mainTopicName;
  }
 
  @Override
  public String getSideEffectTopicName() {
    return sideEffectLogTopicName;
  }

  @Override
  public void closeProducers() {
    kafkaProducerManager.closeProducers();
  }
  
  @Override
  public ExternalActorRequestQueue getExternalQueue(TopicPartition topicPartition) {
    // Only the partition number of the argument is kept. For example, (otherTopic, 3) becomes
    // (mainTopicName, 3), so queues are always keyed by main log partitions.
    return kafkaProducerManager.getKafkaActorRequestQueue(new TopicPartition(mainTopicName, topicPartition.partition()));
  }
  
  @Override
  public EPExKafkaProducer getMetadataProducer(int partition) {
    return kafkaProducerManager.getKafkaProducer(new TopicPartition(mainTopicName, partition));
  }
}
