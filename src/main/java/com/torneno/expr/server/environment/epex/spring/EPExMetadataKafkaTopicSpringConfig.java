/*
 * Builds the EPEx metadata Kafka topic, whose message handler reads raw bytes through a decrypting
 * deserializer and then uses the metadata serialization helper. It also supplies the topic
 * configuration and, when protobuf serialization is disabled, a Gson-based serialization helper.
 * It imports the KMS and tracing configurations that provide the wrapper and tracer.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.kafka.DecryptingDeserializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataGsonSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExProcessMetadataKafkaMessageHandler;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EPExKmsSpringConfig.class, TracingSpringConfig.class})
public class EPExMetadataKafkaTopicSpringConfig {

    @Bean
    public EPExMetadataKafkaTopic epexMetadataKafkaTopic(
            KafkaEPExMetadataSerializationHelper metadataSerializationHelper,
            DecryptingDeserializerWrapper decryptingDeserializerWrapper
    ) {

        // Bytes are first read by ByteArrayDeserializer wrapped with decryption, then handed to
        // the handler along with the serialization helper.
        return new EPExMetadataKafkaTopic(
                new EPExProcessMetadataKafkaMessageHandler(
                        metadataSerializationHelper,
                        decryptingDeserializerWrapper.withDecryption(new ByteArrayDeserializer())
                )
        );
    }

    @Bean
    public EPExMetadataKafkaTopicConfiguration epexMetadataKafkaTopicConfiguration() {
        return new EPExMetadataKafkaTopicConfiguration();
    }

    /**
     *     Gson-based metadata serialization helper, used when protobuf serialization is disabled
     */
    @Bean
    @Conditional(EPExProtobufSerializationCondition.IsDisabled.class)
    public KafkaEPExMetadataSerializationHelper epexMetadataSerializationHelper(SafeTracer safeTracer) {
        // The metrics collector is the static shared METRICS_COLLECTOR instance, not a per-bean
        // one.
        return new KafkaEPExMetadataGsonSerializationHelper(safeTracer, HistoryEventStreamMetricsCollector.METRICS_COLLECTOR);
    }

}
