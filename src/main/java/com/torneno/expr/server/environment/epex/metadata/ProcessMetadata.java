package com.torneno.expr.server.environment.epex.metadata;

/**
 * What EPEx publishes about its processes on the process metadata topic (history events, and
 * records the readers ignore), serialized by a {@code KafkaEPExMetadataSerializationHelper}.
 */
public interface ProcessMetadata {
}
