package com.torneno.expr.server.environment.epex.kafka;

/** What a failed enqueue on Kafka was sending. */
public enum KafkaEnqueueFailureType {
  /**
   * Tells a failed send to the main topic apart from a failed side effect log write.
   */
  FLOWS_TO_MAIN_TOPIC,
  SIDE_EFFECT_FLOWS_TO_SIDE_EFFECT_TOPIC
}
