/*
 * Converts between SQL timestamps, instants and their protobuf timestamp messages, and between
 * uuid strings and uuid messages.
 */
package com.torneno.epex.kafka.protobuf;

import com.torneno.epex.kafka.protobuf.proto.Uuid;

import java.sql.Timestamp;
import java.time.Instant;

/** Conversions between Java times and uuids and their protobuf messages. */
public final class ProtobufUtils {
  private ProtobufUtils() {}

  public static com.google.protobuf.Timestamp.Builder toProtoTimestampBuilder(Timestamp timestamp) {
    Instant instant = timestamp.toInstant();
    // Instant splits a time into whole epoch seconds and a non-negative nano part; for example,
    // half a second before the epoch gives seconds -1 and nanos 500000000.
    return com.google.protobuf.Timestamp.newBuilder().setSeconds(instant.getEpochSecond()).setNanos(instant.getNano());
  }

  public static Instant protoToInstant(com.google.protobuf.Timestamp timestamp) {
    // Inverse of the builder above.
    return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
  }

  public static Uuid toProtoUuid(String uuid) {
    // The string is wrapped as it is, without checking its format.
    return Uuid.newBuilder().setValue(uuid).build();
  }

  public static String protoToString(Uuid uuid) {
    return uuid.getValue();
  }
}
