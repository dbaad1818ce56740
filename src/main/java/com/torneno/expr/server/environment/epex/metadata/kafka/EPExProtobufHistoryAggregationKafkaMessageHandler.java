/*
 * Decrypts an aggregation record value, parses it as a ProcessHistoryAggregationEvent protobuf,
 * and converts it into a ProcessHistoryAggregation. Every call runs inside a tracing span tagged
 * with the strategy and the encrypted byte count. If parsing fails, the error is logged and
 * traced, then rethrown as an unchecked IllegalArgumentException.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.encryption.EncryptionClient;
import com.torneno.epex.kafka.protobuf.proto.ProcessHistoryAggregationEvent;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationEventProtobufConversionUtils;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Message handler that decrypts and parses protobuf aggregation messages
 */
public class EPExProtobufHistoryAggregationKafkaMessageHandler extends EPExHistoryAggregationKafkaMessageHandler {

  private static final Logger LOG = Logger.getLogger(EPExProtobufHistoryAggregationKafkaMessageHandler.class);

  private final SafeTracer tracer;
  private final EncryptionClient encryptionClient;

  public EPExProtobufHistoryAggregationKafkaMessageHandler(EncryptionClient encryptionClient,
                                                           SafeTracer tracer) {
    // Null dependencies fail here at construction rather than on the first message.
    this.encryptionClient = Objects.requireNonNull(encryptionClient);
    this.tracer = Objects.requireNonNull(tracer);
  }

  @Override
  public ProcessHistoryAggregation fromKafkaMessageValue(byte[] value) {
    // The span also covers the null branch, so every call is traced, including calls that return
    // nothing.
    try (CloseableSpan ignored = tracer.createCloseableSpan("processAggregationDeserialization")) {
      tracer.setTag("strategy", EPExMetadataSerializationStrategy.PROTOBUF);
      // A null value (for example a tombstone record) gives null without any decryption.
      if (value == null) {
        return null;
      }
      // Records the size before decryption, which is the size of the record on the wire.
      tracer.setTag("numBytes", value.length);
      // Decryption must come first; parsing the encrypted bytes directly would throw
      // InvalidProtocolBufferException.
      ProcessHistoryAggregationEvent event = ProcessHistoryAggregationEvent.parseFrom(encryptionClient.decrypt(value));

      return EPExHistoryAggregationEventProtobufConversionUtils.fromProtobufMessage(event);
    } catch (InvalidProtocolBufferException e) {
      // The try-with-resources has already closed the span by the time this catch runs.
      String message = "The byte array was not a ProcessHistoryAggregationEvent protobuf message";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      throw new IllegalArgumentException(message, e);
    }
  }
}
