/*
 * Registers the real Kafka data encryption client and the decrypting and encrypting serializer
 * wrappers built on it, only when MSK encryption is enabled. Both wrappers receive whichever
 * EncryptionClient bean is injected.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.appian.encryption.EncryptionClient;
import com.torneno.encryption.client.EncryptionClientLoader;
import com.torneno.expr.server.environment.epex.kafka.DecryptingDeserializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.EncryptingSerializerWrapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@Conditional(EPExMSKEncryptionCondition.IsEnabled.class)
public class EPExKmsSpringConfig {

    @Bean
    public EncryptionClient kafkaDataEncryptionClient() {
        // The client instance is obtained from the loader's static accessor instead of being
        // constructed here.
        return EncryptionClientLoader.getEncryptionClientInstance();
    }

    @Bean
    @Primary
    public DecryptingDeserializerWrapper decryptingStringDeserializerWrapper(EncryptionClient encryptionClient) {
        // @Primary makes this wrapper the one injected when several DecryptingDeserializerWrapper
        // beans are present.
        return DecryptingDeserializerWrapper.createWrapper(encryptionClient);
    }

    @Bean
    public EncryptingSerializerWrapper encryptingSerializableObjectSerializerWrapper(
        EncryptionClient encryptionClient
    ) {
        return EncryptingSerializerWrapper.createWrapper(encryptionClient);
    }
}
