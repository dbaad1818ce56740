/*
 * Decorates Kafka serializers so that serialized bytes can be encrypted before sending;
 * createWrapper encrypts through an EncryptionClient, and identity leaves serializers unchanged.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.appian.encryption.EncryptionClient;

import org.apache.kafka.common.serialization.Serializer;

@FunctionalInterface
public interface EncryptingSerializerWrapper {

    <T> Serializer<T> withEncryption(Serializer<T> original);

    static EncryptingSerializerWrapper createWrapper(EncryptionClient encryptionClient) {
        return new EncryptingSerializerWrapper() {
            @Override
            public <T> Serializer<T> withEncryption(Serializer<T> original) {
                // The original serializer runs first with the same topic, and only its output
                // bytes are passed to encrypt.
                return (topic, data) -> encryptionClient.encrypt(original.serialize(topic, data));
            }
        };
    }

    static EncryptingSerializerWrapper identity() {
        return new EncryptingSerializerWrapper() {
            @Override
            public <T> Serializer<T> withEncryption(Serializer<T> original) {
                return original;
            }
        };
    }
}
