/*
 * Builds Kafka consumers for the side-effect log topic from SideEffectLogConfig consumer
 * properties, with the same string key deserializer and decrypting string value deserializer
 * scheme as the main-topic factory.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Maintains a config ready to create a consumer from the side-effect topic
 */
public class EPExSideEffectKafkaConsumerFactory implements KafkaConsumerFactory<String, String> {

    private final Supplier<Deserializer<String>> keyDeserializerSupplier;
    private final Deserializer<String> valueDeserializer;
    private final DecryptingDeserializerWrapper decryptingDeserializerWrapper;

    public EPExSideEffectKafkaConsumerFactory(DecryptingDeserializerWrapper decryptingDeserializerWrapper) {
        this.decryptingDeserializerWrapper = decryptingDeserializerWrapper;
        this.keyDeserializerSupplier = KafkaActorRequestQueueConfigs::keyDeserializer;
        this.valueDeserializer = new StringDeserializer();
    }

    @Override
    public Consumer<String, String> createConsumer() {
        // Properties are recomputed from the current EPExConfiguration on each call; the
        // deserializers passed here override any deserializer classes named in those properties.
        return new KafkaConsumer<>(
            SideEffectLogConfig.getConsumerProperties(ConfigurationFactory.getConfiguration(EPExConfiguration.class)),
            keyDeserializerSupplier.get(),
            decryptingDeserializerWrapper.withDecryption(valueDeserializer)
        );
    }
}
