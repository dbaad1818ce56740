/*
 * Turns encrypted Kafka record bytes into a ProcessHistoryAggregation. The bytes are decrypted,
 * parsed as a ProcessHistoryAggregationEvent protobuf and converted, inside a tracing span. Null
 * input and any failure both yield null. Failures are logged and added to the trace, so a bad
 * record is skipped rather than thrown to the consumer.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.appian.encryption.EncryptionClient;
import com.torneno.epex.kafka.protobuf.proto.ProcessHistoryAggregationEvent;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataSerializationStrategy;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Objects;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class ProcessHistoryAggregationDeserializer implements Deserializer<ProcessHistoryAggregation> {
  private static final Logger LOG = Logger.getLogger(ProcessHistoryAggregationDeserializer.class);

  private final SafeTracer tracer;
  private final EncryptionClient encryptionClient;

  public ProcessHistoryAggregationDeserializer(EncryptionClient encryptionClient, SafeTracer tracer) {
    // Both collaborators are required up front, so deserialize never meets a null client or
    // tracer.
    this.encryptionClient = Objects.requireNonNull(encryptionClient);
    this.tracer = Objects.requireNonNull(tracer);
  }

  @Override
  public ProcessHistoryAggregation deserialize(String topic, byte[] data) {
    // The try-with-resources closes the span on every exit: a returned result and both catch
    // paths.
    try (CloseableSpan ignored = tracer.createCloseableSpan("processAggregationDeserialization")) {
      tracer.setTag("strategy", EPExMetadataSerializationStrategy.PROTOBUF);
      // Null data skips the body and falls through to return null.
      if(data != null) {
        tracer.setTag("numBytes", data.length);
        final ProcessHistoryAggregationEvent processHistoryAggregationEvent = ProcessHistoryAggregationEvent.parseFrom(encryptionClient.decrypt(data));
        return EPExHistoryAggregationEventProtobufConversionUtils.fromProtobufMessage(processHistoryAggregationEvent);
      }
    } catch (final InvalidProtocolBufferException e) {
      // Parse failures get their own message; Java requires this narrower catch to come before the
      // general one.
      final String errMessage = "The byte array was not a ProcessHistoryAggregationEvent protobuf message. Skipping event.";
      EPExTracingUtils.logAndAddToTrace(LOG, errMessage, e);
    } catch (final Exception e) {
      final String errMessage = "An error has occurred while deserializing a ProcessHistoryAggregationEvent. Skipping event.";
      EPExTracingUtils.logAndAddToTrace(LOG, errMessage, e);
    }
    return null;
  }

  @Override
  public ProcessHistoryAggregation deserialize(String topic, Headers headers, byte[] data) {
    // Headers are ignored; the result depends only on the bytes.
    return deserialize(topic, data);
  }
}
