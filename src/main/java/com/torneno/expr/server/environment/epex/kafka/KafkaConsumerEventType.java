package com.torneno.expr.server.environment.epex.kafka;

/** An operation of the poller's consumers on a partition. */
public enum KafkaConsumerEventType {
  /**
   * Stops fetching the partition's records until a RESUME event.
   */
  PAUSE,
  RESUME
}
