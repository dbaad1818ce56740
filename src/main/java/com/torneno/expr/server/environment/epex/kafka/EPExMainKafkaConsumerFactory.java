/*
 * Builds Kafka consumers for the main actor request topic; they decode string keys and decrypt
 * string values as records are read.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Properties;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Maintains a config ready to create a consumer from the main Actor Request topic
 */
public class EPExMainKafkaConsumerFactory implements KafkaConsumerFactory<String, String> {

    private final Supplier<Deserializer<String>> keyDeserializerSupplier;
    private final Deserializer<String> valueDeserializer;
    private final DecryptingDeserializerWrapper decryptingDeserializerWrapper;

    public EPExMainKafkaConsumerFactory(DecryptingDeserializerWrapper decryptingDeserializerWrapper) {
        this.decryptingDeserializerWrapper = decryptingDeserializerWrapper;
        // A fresh key deserializer is obtained for each consumer, while the value deserializer is
        // one instance shared by every consumer this factory creates and wrapped anew on each
        // call.
        this.keyDeserializerSupplier = KafkaActorRequestQueueConfigs::keyDeserializer;
        this.valueDeserializer = new StringDeserializer();
    }

    @Override
    public Consumer<String, String> createConsumer() {
        // Configuration is fetched on every call, so each consumer picks up the current settings
        // and gets its own randomly suffixed client id.
        final Properties consumerProperties = KafkaActorRequestQueueConfigs.getConsumerProperties(ConfigurationFactory.getConfiguration(EPExConfiguration.class));
        // The deserializer instances passed here take precedence over the deserializer class names
        // set in the properties.
        return new KafkaConsumer<>(
            consumerProperties,
            keyDeserializerSupplier.get(),
            decryptingDeserializerWrapper.withDecryption(valueDeserializer)
        );
    }
}
