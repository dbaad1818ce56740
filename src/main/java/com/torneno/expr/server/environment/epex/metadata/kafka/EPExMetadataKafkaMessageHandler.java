package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.transit.EPExMetadataReadHandlers;
import com.torneno.expr.server.environment.epex.metadata.transit.EPExMetadataWriteHandlers;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 *   Class that converts the ProcessMetadata object to and from a kafka message
 * so that it may be published to and consumed from kafka
 *
 * <p>
 *   This class uses the transit library to serialize the ProcessMetadata object into a kafka ByteArray
 * </p>
 *
 * @see ProcessMetadata
 */
public class EPExMetadataKafkaMessageHandler implements KafkaMessageHandler<ProcessMetadata> {

  /**
   * A new transit writer is built for every message, so no writer state carries over between
   * messages. The write handlers must match the read handlers in fromKafkaMessageValue, or the
   * round trip fails.
   */
  public byte[] toKafkaMessageValue(ProcessMetadata obj) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, EPExMetadataWriteHandlers.asCustomWriteHandlersMap());
    writer.write(obj);
    return out.toByteArray();
  }

  public ProcessMetadata fromKafkaMessageValue(byte[] value) throws Exception {
    try (ByteArrayInputStream in = new ByteArrayInputStream(value)) {
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, in, EPExMetadataReadHandlers.asCustomReadHandlersMap());
      // A payload that decodes to anything other than a ProcessMetadata fails here with
      // ClassCastException.
      return (ProcessMetadata) reader.read();
    }
  }

  public Class<?> getSupportedMessageType() {
    return ProcessMetadata.class;
  }
}
