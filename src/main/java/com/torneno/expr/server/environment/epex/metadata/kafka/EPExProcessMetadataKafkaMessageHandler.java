/*
 * Turns raw process metadata record values into ProcessMetadata objects. Each non-empty value is
 * first passed through the injected decrypting deserializer, and the resulting bytes are then
 * decoded by the serialization helper. Writing through this handler throws, so records reach the
 * topic another way.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;

import org.apache.kafka.common.serialization.Deserializer;

/**
 * Straightforward handler with no processing. Only deserialization is supported;
 * serialization goes through the ServerProcessMetadataStore.
 */
public class EPExProcessMetadataKafkaMessageHandler implements KafkaMessageHandler<ProcessMetadata> {

  private final KafkaEPExMetadataSerializationHelper serializationHelper;
  private final Deserializer<byte[]> decryptingDeserializer;

  public EPExProcessMetadataKafkaMessageHandler(KafkaEPExMetadataSerializationHelper serializationHelper,
                                                Deserializer<byte[]> decryptingDeserializer) {
    this.serializationHelper = serializationHelper;
    this.decryptingDeserializer = decryptingDeserializer;
  }

  @Override
  public byte[] toKafkaMessageValue(ProcessMetadata obj) {
    throw new UnsupportedOperationException("Serialization of process metadata topic is handled only through the ServerProcessMetadataStore");
  }

  @Override
  public ProcessMetadata fromKafkaMessageValue(byte[] value) throws Exception {
    // An empty record value is mapped to null and never reaches the deserializers.
    if (value.length == 0) {
      return null;
    }

    // The Deserializer interface requires a topic name; a placeholder is passed here.
    byte[] transformedBytes = decryptingDeserializer.deserialize("ignored", value);
    // Decoding happens only after decryption, so the helper always receives plaintext bytes.
    return this.serializationHelper.deserialize(transformedBytes);
  }

  public Class<?> getSupportedMessageType() {
    return ProcessMetadata.class;
  }
}
