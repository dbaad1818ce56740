// Stand-in for the product's process history aggregation service, which sums the process events that EPEx
// publishes on its metadata topic into per-model counts on the history aggregation topic: here each event
// becomes one aggregation with just the counts that it adds, which the history aggregation consumer adds up.
package com.torneno.stubs.history;

import static com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationEventProtobufConversionUtils.errorAggregationInfo;
import static com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationEventProtobufConversionUtils.nodeAggregationCounts;
import static com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationEventProtobufConversionUtils.processAggregationCounts;

import com.torneno.epex.kafka.protobuf.ProtobufUtils;
import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.kafka.protobuf.proto.ProcessHistoryAggregationEvent;
import com.torneno.epex.kafka.protobuf.proto.ProcessModelInfo;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationKey;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationValue;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.process.kafka.KafkaConnector;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes, for each process event it is handed (by the {@link ProcessHistoryS3Sink}'s consumer), one
 * aggregation of the event's process model and time bucket: the processes it starts, completes and errors,
 * the nodes it starts, and its node's error. Events published before it started were aggregated before.
 */
public final class ProcessHistoryAggregator implements AutoCloseable {
  private final String topicName;
  private final KafkaProducer<byte[], byte[]> producer;
  private final Instant startedAt = Instant.now();

  /** Writes to the topic, each value through the serializer (which encrypts as the server's Kafka values are). */
  public ProcessHistoryAggregator(String topicName, Serializer<byte[]> encryptingSerializer) {
    this.topicName = Objects.requireNonNull(topicName);
    Properties properties = new Properties();
    properties.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaConnector.getInstance().getBootstrapServers());
    this.producer = new KafkaProducer<>(properties, new ByteArraySerializer(), encryptingSerializer);
  }

  /** Writes the aggregation of the event, whose types are given. */
  public void add(Set<String> eventTypes, ProcessEvent event) {
    if (ProtobufUtils.protoToInstant(event.getTimestamp()).isBefore(startedAt)) {
      return;
    }
    boolean error = eventTypes.contains(EPExHistoryEventType.ERROR.name());
    ProcessHistoryAggregationEvent.Builder aggregation = ProcessHistoryAggregationEvent.newBuilder()
        .setProcessModelInfo(ProcessModelInfo.newBuilder().setDefinitionUuid(event.getProcessInfo().getDefinitionUuid()))
        .setTimeBucketStorageInfo(event.getStorageInfo())
        .setProcessAggregationCounts(processAggregationCounts(count(eventTypes, EPExHistoryEventType.PROCESS_STARTED),
            count(eventTypes, EPExHistoryEventType.PROCESS_COMPLETED_SUCCESSFULLY), error ? 1 : 0))
        .setNodeAggregationCounts(nodeAggregationCounts(count(eventTypes, EPExHistoryEventType.NODE_STARTED)));
    if (error) {
      aggregation.setErrorAggregationInfo(errorAggregationInfo(Map.of(
          new ErrorAggregationKey(ProtobufUtils.protoToString(event.getNodeInfo().getDefinitionUuid()), event.getError().getErrorMessage()),
          new ErrorAggregationValue(1, ProtobufUtils.protoToString(event.getProcessInfo().getRuntimeUuid())))));
    }
    producer.send(new ProducerRecord<>(topicName, aggregation.build().toByteArray()));
  }

  private static int count(Set<String> eventTypes, EPExHistoryEventType type) {
    return eventTypes.contains(type.name()) ? 1 : 0;
  }

  @Override
  public void close() {
    producer.close();
  }
}
