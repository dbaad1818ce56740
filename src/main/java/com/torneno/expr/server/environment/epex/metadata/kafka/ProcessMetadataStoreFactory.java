/*
 * Builds a ProcessMetadataStore from a KafkaProducers set, so a store can be created for each
 * producer set.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;

@FunctionalInterface
public interface ProcessMetadataStoreFactory {
  ProcessMetadataStore create(KafkaProducers producers);
}
