package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;

/** Writes process metadata as the values of the metadata topic, and reads them back. */
public interface KafkaEPExMetadataSerializationHelper {
  /**
   * Builds the value written to the metadata topic for one process's metadata.
   */
  SerializableObject asSerializable(ProcessMetadata processMetadata);

  /**
   * Reads back a metadata topic value; any failure to parse is thrown to the caller.
   */
  ProcessMetadata deserialize(byte[] bytes) throws Exception;
}
