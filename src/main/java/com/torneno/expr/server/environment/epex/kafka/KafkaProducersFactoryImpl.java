package com.torneno.expr.server.environment.epex.kafka;

import java.util.Objects;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;

/**
 * Factory for creating a concrete instance of {@link KafkaProducers}, which can be used to create
 * Kafka transactional producers.
 */
public final class KafkaProducersFactoryImpl implements KafkaProducersFactory {

  private final EPExKafkaProducerFactory producerFactory;

  /**
   * Private, so instances come only from createFactory.
   */
  private KafkaProducersFactoryImpl(EPExKafkaProducerFactory producerFactory) {
    this.producerFactory = Objects.requireNonNull(producerFactory);
  }
  
  /**
   * Creates the {@link KafkaProducers} factory. 
   * 
   * @param producerFactory responsible for producing transaction producers
   * @return producers factory instance
   */
  public static KafkaProducersFactoryImpl createFactory(EPExKafkaProducerFactory producerFactory) {
    return new KafkaProducersFactoryImpl(producerFactory);
  }
  
  @Override
  public KafkaProducers create(
      String mainTopicName, 
      String sideEffectLogTopicName, 
      Function<String, ConsumerGroupMetadata> consumerGroupMetadataSupplier) {
    // Each call builds a new initializer and KafkaProducersImpl, so each result has its own
    // producer and queue maps. Only the EPExKafkaProducerFactory is shared between them.
    EPExWorkerKafkaInitializer kafkaInitializer = new EPExWorkerKafkaInitializer(
        producerFactory, mainTopicName, sideEffectLogTopicName);
    return new KafkaProducersImpl(kafkaInitializer, consumerGroupMetadataSupplier);
  }
}
