package com.torneno.expr.server.environment.epex.kafka;

/** Events in the life of an EPEx producer that are logged. */
public enum KafkaProducerInfoEventType {
  /**
   * Events that are not failures; failures are named by KafkaProducerFailureType.
   */
  PRODUCER_INITIALIZED, PRODUCER_CLOSED, ACTOR_REQUEST_QUEUE_INITIALIZED
}
