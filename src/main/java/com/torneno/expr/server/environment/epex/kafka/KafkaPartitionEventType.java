package com.torneno.expr.server.environment.epex.kafka;

/** A change of the partitions a worker thread runs: one assigned to it, or taken from it. */
public enum KafkaPartitionEventType {
  ASSIGNMENT,
  /**
   * Workers treat every event that is not ASSIGNMENT as a removal.
   */
  REMOVAL
}
