/*
 * Reading and writing each run inside a tracing span tagged with the strategy name, and both
 * report to the history event stream metrics. A write records the encoded size, and a failed read
 * records an error.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEventJson;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataSerializationStrategy;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.expr.server.environment.epex.tracing.EPExTraceNames;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Writes history events on the metadata topic as their JSON (Gson, {@link EPExHistoryEventJson}), in
 * UTF-8, and reads them back; the form used when protobuf serialization is off.
 */
public class KafkaEPExMetadataGsonSerializationHelper implements KafkaEPExMetadataSerializationHelper {
  /**
   * The enum constant's name serves as both the span tag value and the metric label, so traces and
   * metrics of this form share one label.
   */
  private static final String STRATEGY = EPExMetadataSerializationStrategy.GSON.name();

  private final SafeTracer tracer;
  private final HistoryEventStreamMetricsCollector metricsCollector;

  public KafkaEPExMetadataGsonSerializationHelper(SafeTracer tracer, HistoryEventStreamMetricsCollector metricsCollector) {
    this.tracer = Objects.requireNonNull(tracer);
    this.metricsCollector = Objects.requireNonNull(metricsCollector);
  }

  @Override
  public SerializableObject asSerializable(ProcessMetadata processMetadata) {
    // Metadata other than a history event is rejected before any span opens, so such a call leaves
    // no span and no byte count.
    if (!(processMetadata instanceof EPExHistoryEvent event)) {
      throw new IllegalArgumentException("Only history events are written as JSON: " + processMetadata);
    }
    try (CloseableSpan span = tracer.createCloseableSpan(EPExTraceNames.METADATA_SERIALIZE_TRACE_NAME)) {
      tracer.setTag("strategy", STRATEGY);
      // The metric counts UTF-8 bytes, not characters: a value holding "é" adds 2 bytes, not 1.
      byte[] bytes = EPExHistoryEventJson.toJson(event).getBytes(StandardCharsets.UTF_8);
      metricsCollector.recordSerializedEventBytes(STRATEGY, bytes.length);
      // The lambda captures the array, so each call on the returned object yields that same array.
      return () -> bytes;
    }
  }

  @Override
  public ProcessMetadata deserialize(byte[] bytes) {
    try (CloseableSpan span = tracer.createCloseableSpan(EPExTraceNames.METADATA_DESERIALIZE_TRACE_NAME)) {
      tracer.setTag("strategy", STRATEGY);
      return EPExHistoryEventJson.fromJson(new String(bytes, StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      // Only runtime exceptions are counted, after try-with-resources has already closed the span;
      // the exception is then rethrown unchanged.
      metricsCollector.recordDeserializationError(STRATEGY);
      throw e;
    }
  }
}
