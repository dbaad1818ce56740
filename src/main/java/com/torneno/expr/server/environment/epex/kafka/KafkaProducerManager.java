package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.KafkaActorRequestQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.common.TopicPartition;

/**
 * Manages the creation and closing of all Kafka Producers associated with main log and side effect log topics.
 */
final class KafkaProducerManager {

  /*
   * Transaction ID resolver used to get the transactional ID of a Kafka Producer from the main log TopicPartition.
   */
  @FunctionalInterface
  interface TransactionIdResolver {

    /**
     * Gets the transactional ID for the given main log TopicPartition.
     *
     * @param topicPartition main log topic partition
     * @return the transactional ID resolved from the given topic partition
     */
    String resolve(TopicPartition topicPartition);
  }

  //Map of main log TopicPartition to ActorRequestQueue, used to create a Singleton ActorRequestQueue for each main log TopicPartition
  private final Map<TopicPartition, KafkaActorRequestQueue> kafkaActorRequestQueueMap;
  //Map of transactional ID to EPExKafkaProducer, used to create a Singleton EPExKafkaProducer for each transactional ID of the main log TopicPartition
  private final Map<String, EPExKafkaProducer> producers;
  //Name of the side effect log Topic
  private final String sideEffectLogTopicName;
  //Transaction ID resolver
  private final TransactionIdResolver transactionIdResolver;
  //Producer factory
  private final EPExKafkaProducerFactory producerFactory;
  

  /**
   * Both maps start empty. Producers and queues are only created on first lookup of a partition.
   */
  KafkaProducerManager(EPExWorkerKafkaInitializer kafkaInitializer, TransactionIdResolver transactionIdResolver) {
    Objects.requireNonNull(kafkaInitializer);
    this.sideEffectLogTopicName = Objects.requireNonNull(kafkaInitializer.sideEffectLogTopicName());
    this.transactionIdResolver = Objects.requireNonNull(transactionIdResolver);
    this.producerFactory = Objects.requireNonNull(kafkaInitializer.producerFactory());
    this.kafkaActorRequestQueueMap = new HashMap<>();
    this.producers = new HashMap<>();
  }
  
  /**
   * Clears kafka actor request queues and closes producers to release kafka resources.
   */
  void closeProducers() {
    // Queues hold the producer they were built with. Dropping them here means a later lookup
    // builds a fresh queue instead of reusing an old one.
    kafkaActorRequestQueueMap.clear();
    producers.values().forEach(EPExKafkaProducer::close);
  }
  
  /**
   * Removes an ActorRequestQueue and removes and closes the KafkaProducer for an associated main log TopicPartition.
   * 
   * @param topicPartition topic partition corresponding to the producer and its associated request queue
   */
  void removeProducer(TopicPartition topicPartition) {
    // The queue is dropped before its producer is closed. A partition with no producer gives null,
    // so removing the same partition twice is a no-op.
    this.kafkaActorRequestQueueMap.remove(topicPartition);
    //get the transactional id
    Optional.ofNullable(producers.remove(transactionIdResolver.resolve(topicPartition)))
        .ifPresent(EPExKafkaProducer::close);
  }

  /**
   * Gets the KafkaRequestQueue for an associated main log TopicPartition. If one does not exist it will be lazily created.
   * 
   * @param topicPartition topic partition corresponding to the request queue being used by the EPEx worker.
   * @return the associated ActorRequestQueue
   */
  KafkaActorRequestQueue getKafkaActorRequestQueue(TopicPartition topicPartition) {
    // The producer is looked up (and created if absent) on every call. A queue that already exists
    // keeps the producer it was first built with.
    EPExKafkaProducer epExKafkaProducer = getKafkaProducer(topicPartition);
    return kafkaActorRequestQueueMap.computeIfAbsent(topicPartition, tp ->
        KafkaActorRequestQueue.create(tp, sideEffectLogTopicName, epExKafkaProducer)
            );
  }
  
  /*
   * Gets the associated EPExKafkaProducer for an associated main log TopicPartition. If one does not exist it will be lazily created
   * by this method.
   * 
   * The associated EPExKafkaProducer for the given input is resolved via transactional id for the main log TopicPartition.
   * 
   * @param topicPartition topic partition corresponding to the metadata producer being used by the EPEx worker
   * @return the associated EPExKafkaProducer
   */
  EPExKafkaProducer getKafkaProducer(TopicPartition topicPartition) {
    // Partitions that resolve to the same transactional ID share one producer. Removing any of
    // them closes it for all.
    String transactionId = transactionIdResolver.resolve(topicPartition);
    return producers.computeIfAbsent(transactionId, k -> producerFactory.createTransactionalKafkaProducer(k));
  }
}
