/*
 * Names the two ways metadata and aggregation messages can be encoded.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

public enum EPExMetadataSerializationStrategy {
  GSON,
  PROTOBUF
}
