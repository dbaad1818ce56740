/*
 * Builds one worker's producers from its main and side effect log topic names and a lookup from
 * topic name to consumer group metadata.
 */
package com.torneno.expr.server.environment.epex.kafka;

import java.util.function.Function;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;

/** Makes the {@link KafkaProducers} of a worker. */
public interface KafkaProducersFactory {
  KafkaProducers create(String mainTopicName, String sideEffectLogTopicName,
      Function<String, ConsumerGroupMetadata> consumerGroupMetadataSupplier);
}
