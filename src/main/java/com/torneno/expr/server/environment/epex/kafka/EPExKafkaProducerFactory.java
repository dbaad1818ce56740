/*
 * Builds transactional Kafka producers for actor request enqueue. The static createKafkaProducer
 * reads the EPEx configuration, takes producer properties and key and value serializers from
 * KafkaActorRequestQueueConfigs, and wraps the value serializer with encryption before building
 * the Kafka client. The instance method hands that client, with the tracer and large actor store
 * held by the factory, to EPExKafkaProducerImpl.create, which initializes transactions before
 * returning.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;

import java.util.Objects;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;

public class EPExKafkaProducerFactory {

  private final SafeTracer tracer;
  private final EncryptingSerializerWrapper encryptingSerializerWrapper;
  private final LargeActorStore largeActorStore;

  public EPExKafkaProducerFactory(
      SafeTracer tracer,
      EncryptingSerializerWrapper encryptingSerializerWrapper,
      LargeActorStore largeActorStore) {

    this.tracer = Objects.requireNonNull(tracer);
    this.encryptingSerializerWrapper = Objects.requireNonNull(encryptingSerializerWrapper);
    this.largeActorStore = Objects.requireNonNull(largeActorStore);
  }

  /**
   * The same producerId sets the producer properties and becomes the ID of the returned wrapper.
   * Building the wrapper calls initTransactions, so this can block and can throw a
   * TimeoutException after its retries are used up.
   */
  public EPExKafkaProducer createTransactionalKafkaProducer(String producerId) {
    // TODO -- consider if there's a need to add additional configuration to set
    // transactionIds for producers
    return EPExKafkaProducerImpl.create(
        producerId,
        createKafkaProducer(producerId, encryptingSerializerWrapper),
            this.tracer,
            this.largeActorStore);
  }

  public SafeTracer getTracer() {
    return tracer;
  }

  /**
   * Static, so a Kafka client can be built without a factory instance. The configuration is looked
   * up again on every call. Only values pass through the encryption wrapper; keys use the plain
   * key serializer.
   */
  public static Producer<String, SerializableObject> createKafkaProducer(
      String producerId,
      EncryptingSerializerWrapper encryptingSerializerWrapper) {

    EPExConfiguration config =
        ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    Properties producerProperties = KafkaActorRequestQueueConfigs
            .getProducerProperties(config, producerId);

    Serializer<String> keySerializer = KafkaActorRequestQueueConfigs.keySerializer();
    Serializer<SerializableObject> valueSerializer =
        KafkaActorRequestQueueConfigs.valueSerializer();

    return new KafkaProducer<>(
        producerProperties, keySerializer,
        encryptingSerializerWrapper.withEncryption(valueSerializer));
  }

}
