package com.torneno.expr.server.environment.epex.kafka;

/** A value that EPEx's producers write to Kafka as the bytes it serializes itself to. */
@FunctionalInterface
public interface SerializableObject {
  /**
   * The bytes that are written to Kafka for this value.
   */
  byte[] serialize();
}
