package com.torneno.expr.server.environment.epex.kafka;

/** Makes the consumer of a poller. */
public interface EPExKafkaConsumerFactory {
  EPExKafkaConsumer create(String mainTopicName, String sideEffectLogTopicName, WorkerThreadQueue workerThreadQueue);
}
