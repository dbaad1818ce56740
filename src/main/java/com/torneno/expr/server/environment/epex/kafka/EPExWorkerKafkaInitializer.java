/*
 * Immutable record that bundles a producer factory with the main and side-effect log topic names.
 */
package com.torneno.expr.server.environment.epex.kafka;

public record EPExWorkerKafkaInitializer(EPExKafkaProducerFactory producerFactory, String mainTopicName, String sideEffectLogTopicName) {
    
}
