package com.torneno.expr.server.environment.epex.kafka;

/** What a poller needs to open its consumers: their factories and the topics they read. */
public record EPExPollerKafkaInitializer(KafkaConsumerFactory<String, String> mainConsumerFactory,
    KafkaConsumerFactory<String, String> sideEffectConsumerFactory, String mainTopicName, String sideEffectLogTopicName) {}
