/*
 * Provides the protobuf-based Kafka serialization helper and the history aggregation message
 * handler and deserializer. The class is guarded by EPExProtobufSerializationCondition.IsEnabled,
 * so none of these beans exist while the protobuf history toggle is off. The handler and
 * deserializer share the injected EncryptionClient and SafeTracer. That client comes from the
 * imported KMS configuration.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.appian.encryption.EncryptionClient;
import com.appian.kafka.KafkaMessageHandler;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregationDeserializer;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataProtobufSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExProtobufHistoryAggregationKafkaMessageHandler;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.tracing.SafeTracer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring Configuration for EPEx Protobuf Serializers.
 */
@Configuration
@Import({
  // Supplies the EncryptionClient required by the handler and deserializer beans below.
  EPExKmsSpringConfig.class
})
@Conditional(EPExProtobufSerializationCondition.IsEnabled.class)
public class EPExProtobufSpringConfig {

  /**
   * EPEx protobuf serialization helper.
   */
  @Bean
  public KafkaEPExMetadataSerializationHelper protobufSerializationHelper(final SafeTracer safeTracer) {
    // Declared as the KafkaEPExMetadataSerializationHelper interface but built as the protobuf
    // implementation. Metrics go to the shared static HistoryEventStreamMetricsCollector rather
    // than an injected collector.
    return new KafkaEPExMetadataProtobufSerializationHelper(safeTracer, HistoryEventStreamMetricsCollector.METRICS_COLLECTOR);
  }

  /**
   * EPEx history aggregation kafka message handler.
   */
  @Bean
  public KafkaMessageHandler<ProcessHistoryAggregation> epexHistoryAggregationKafkaMessageHandler(
      final EncryptionClient encryptionClient,
      final SafeTracer safeTracer
  ) {
    // Exposed as a KafkaMessageHandler of ProcessHistoryAggregation, so consumers inject it by
    // that generic type.
    return new EPExProtobufHistoryAggregationKafkaMessageHandler(encryptionClient, safeTracer);
  }

  /**
   * EPEx history aggregation deserializer.
   */
  @Bean
  public ProcessHistoryAggregationDeserializer epexProcessHistoryAggregationDeserializer(
      final EncryptionClient encryptionClient,
      final SafeTracer safeTracer
  ) {
    // Takes the same encryption client and tracer as the handler, so both decrypt with the same
    // client.
    return new ProcessHistoryAggregationDeserializer(encryptionClient, safeTracer);
  }
}
