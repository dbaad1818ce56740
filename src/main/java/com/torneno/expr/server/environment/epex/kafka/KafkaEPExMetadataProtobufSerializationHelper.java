/*
 * Every optional history event field is copied into the message only when it is non-null, so an
 * absent Java value leaves the protobuf field unset rather than set to a default. Writing and
 * reading mirror the JSON form: each runs in a span tagged with the strategy and reports size or
 * error metrics. toProcessEvent is static and public, so the message can be built without a helper
 * instance or tracer.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.expr.Id;
import com.torneno.epex.kafka.protobuf.ProtobufUtils;
import com.torneno.epex.kafka.protobuf.proto.ActorInfo;
import com.torneno.epex.kafka.protobuf.proto.Assignment;
import com.torneno.epex.kafka.protobuf.proto.DomainAssignment;
import com.torneno.epex.kafka.protobuf.proto.DomainAssignments;
import com.torneno.epex.kafka.protobuf.proto.Error;
import com.torneno.epex.kafka.protobuf.proto.EventMetadata;
import com.torneno.epex.kafka.protobuf.proto.JsonValue;
import com.torneno.epex.kafka.protobuf.proto.NodeActivityClassId;
import com.torneno.epex.kafka.protobuf.proto.NodeInfo;
import com.torneno.epex.kafka.protobuf.proto.NodeStateInfo;
import com.torneno.epex.kafka.protobuf.proto.NodeType;
import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.kafka.protobuf.proto.ProcessInfo;
import com.torneno.epex.kafka.protobuf.proto.ProcessStateInfo;
import com.torneno.epex.kafka.protobuf.proto.StorageInfo;
import com.torneno.epex.kafka.protobuf.proto.User;
import com.torneno.epex.kafka.protobuf.proto.VariablesModified;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEventJson;
import com.torneno.expr.server.environment.epex.metadata.EPExProcessMetadataProtobufConversionUtils;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataSerializationStrategy;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.expr.server.environment.epex.tracing.EPExTraceNames;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.protobuf.Timestamp;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes history events as {@link ProcessEvent} protobuf messages on the metadata topic, and reads them
 * back ({@link EPExProcessMetadataProtobufConversionUtils}). A message lacking the fields of a history
 * event reads as ignored metadata. The event types travel in the record's header, not in the message.
 */
public class KafkaEPExMetadataProtobufSerializationHelper implements KafkaEPExMetadataSerializationHelper {
  /**
   * The strategy's enum name is the span tag and metric label that keep this form apart from the
   * JSON one.
   */
  private static final String STRATEGY = EPExMetadataSerializationStrategy.PROTOBUF.name();

  private final SafeTracer tracer;
  private final HistoryEventStreamMetricsCollector metricsCollector;

  public KafkaEPExMetadataProtobufSerializationHelper(SafeTracer tracer,
      HistoryEventStreamMetricsCollector metricsCollector) {
    this.tracer = Objects.requireNonNull(tracer);
    this.metricsCollector = Objects.requireNonNull(metricsCollector);
  }

  @Override
  public SerializableObject asSerializable(ProcessMetadata processMetadata) {
    if (!(processMetadata instanceof EPExHistoryEvent event)) {
      throw new IllegalArgumentException("Only history events are written as process events: " + processMetadata);
    }
    try (CloseableSpan span = tracer.createCloseableSpan(EPExTraceNames.METADATA_SERIALIZE_TRACE_NAME)) {
      tracer.setTag("strategy", STRATEGY);
      // The recorded size is the encoded protobuf length.
      byte[] bytes = toProcessEvent(event).toByteArray();
      metricsCollector.recordSerializedEventBytes(STRATEGY, bytes.length);
      return () -> bytes;
    }
  }

  @Override
  public ProcessMetadata deserialize(byte[] bytes) throws Exception {
    try (CloseableSpan span = tracer.createCloseableSpan(EPExTraceNames.METADATA_DESERIALIZE_TRACE_NAME)) {
      tracer.setTag("strategy", STRATEGY);
      // Invalid bytes make parseFrom throw, and that exception reaches the catch below.
      return EPExProcessMetadataProtobufConversionUtils.fromProtobufMessage(ProcessEvent.parseFrom(bytes));
    } catch (Exception e) {
      metricsCollector.recordDeserializationError(STRATEGY);
      throw e;
    }
  }

  /** The process event of the history event: the fields it has, its assignments grouped by domain. */
  public static ProcessEvent toProcessEvent(EPExHistoryEvent event) {
    ProcessEvent.Builder message = ProcessEvent.newBuilder();
    if (event.historyEventTimestamp() != null) {
      message.setTimestamp(timestamp(event.historyEventTimestamp()));
    }
    // Process info is set even when none of its fields were filled, unlike node info below.
    message.setProcessInfo(processInfo(event));
    NodeInfo nodeInfo = nodeInfo(event);
    // The built node info equals the default instance only when no branch in nodeInfo fired, so an
    // event without node data carries no node info at all.
    if (!nodeInfo.equals(NodeInfo.getDefaultInstance())) {
      message.setNodeInfo(nodeInfo);
    }
    // Actor info is always set, so the outer-actor flag is present even when false.
    message.setActorInfo(ActorInfo.newBuilder().setIsOuterActor(event.isOuterActorHistoryEvent()));
    if (event.bucketTimestamp() != null) {
      message.setStorageInfo(StorageInfo.newBuilder().setBucketTimestamp(timestamp(event.bucketTimestamp())));
    }
    // Domain assignments are written only when the event has at least one assignment.
    if (!event.state().getAssignments().isEmpty()) {
      message.setDomainAssignments(domainAssignments(event));
    }
    // A null list leaves the field unset, while an empty list sets an empty message, so a reader
    // can still tell the two cases apart.
    if (event.variablesModified() != null) {
      message.setVariablesModified(VariablesModified.newBuilder().addAllModifiedVariableNames(event.variablesModified()));
    }
    // Event metadata is always set, carrying the event index.
    message.setEventMetadata(EventMetadata.newBuilder().setEventIndex(event.eventIndex()));
    if (event.errorMessage() != null) {
      message.setError(Error.newBuilder().setErrorMessage(event.errorMessage()));
    }
    return message.build();
  }

  private static ProcessInfo processInfo(EPExHistoryEvent event) {
    ProcessInfo.Builder info = ProcessInfo.newBuilder();
    if (event.processRuntimeUuid() != null) {
      info.setRuntimeUuid(ProtobufUtils.toProtoUuid(event.processRuntimeUuid()));
    }
    if (event.outerActorDefinitionUuid() != null) {
      info.setDefinitionUuid(ProtobufUtils.toProtoUuid(event.outerActorDefinitionUuid()));
    }
    if (event.processEnqueueTime() != null) {
      info.setEnqueueTimestamp(timestamp(event.processEnqueueTime()));
    }
    if (event.processStartTime() != null) {
      info.setStartTimestamp(timestamp(event.processStartTime()));
    }
    if (event.processEndTime() != null) {
      info.setEndTimestamp(timestamp(event.processEndTime()));
    }
    // Completed wins when both flags are true; with neither flag set, no process state is written.
    // The state is stored as the enum's numeric code.
    if (event.hasProcessCompleted() || event.isProcessRequested()) {
      ProcessState state = event.hasProcessCompleted() ? ProcessState.COMPLETED : ProcessState.REQUESTED;
      info.setProcessState(ProcessStateInfo.newBuilder().setState(state.getCode()));
    }
    return info.build();
  }

  private static NodeInfo nodeInfo(EPExHistoryEvent event) {
    NodeInfo.Builder info = NodeInfo.newBuilder();
    if (event.nodeRuntimeUuid() != null) {
      info.setRuntimeUuid(ProtobufUtils.toProtoUuid(event.nodeRuntimeUuid()));
    }
    if (event.previousNodeRuntimeUuid() != null) {
      // The previous node's runtime UUID is stored as the incoming node runtime UUID.
      info.setIncomingNodeRuntimeUuid(ProtobufUtils.toProtoUuid(event.previousNodeRuntimeUuid()));
    }
    if (event.nodeType() != null) {
      info.setNodeType(NodeType.newBuilder().setType(event.nodeType()));
    }
    if (event.nodeActivityClassId() != null) {
      info.setNodeActivityClassId(NodeActivityClassId.newBuilder().setId(event.nodeActivityClassId()));
    }
    if (event.subprocessUuid() != null) {
      info.setSubprocessUuid(ProtobufUtils.toProtoUuid(event.subprocessUuid()));
    }
    if (event.nodeStatus() != null) {
      info.setNodeState(NodeStateInfo.newBuilder().setState(event.nodeStatus().getCode()));
    }
    if (event.nodeSecurityContextUserUuid() != null) {
      info.setNodeSecurityContextUser(User.newBuilder()
          .setUserUuid(ProtobufUtils.toProtoUuid(event.nodeSecurityContextUserUuid())));
    }
    if (event.nodeEndTimestamp() != null) {
      info.setNodeEndTimestamp(timestamp(event.nodeEndTimestamp()));
    }
    // This is the node actor's definition UUID, which is separate from the outer actor definition
    // UUID that processInfo writes.
    if (event.nodeActorDefinitionUuid() != null) {
      info.setDefinitionUuid(ProtobufUtils.toProtoUuid(event.nodeActorDefinitionUuid()));
    }
    return info.build();
  }

  /**
   * Ids are grouped by domain name in first-seen order. For example, ids in domains d1, d2, d1
   * give two entries, d1 then d2, and d1 holds the assignments of both d1 ids.
   */
  private static DomainAssignments domainAssignments(EPExHistoryEvent event) {
    Map<String, DomainAssignment.Builder> byDomain = new LinkedHashMap<>();
    for (Map.Entry<Id, List<EPExHistoryAssignment>> entry : event.state().getAssignments().entrySet()) {
      Id id = entry.getKey();
      DomainAssignment.Builder domain = byDomain.computeIfAbsent(id.getDomain().getDomainName(),
          name -> DomainAssignment.newBuilder().setDomain(name));
      for (EPExHistoryAssignment a : entry.getValue()) {
        // Each assignment repeats its id's original key, because one domain entry can hold several
        // ids.
        Assignment.Builder assignment = Assignment.newBuilder()
            .setId(com.torneno.epex.kafka.protobuf.proto.Id.newBuilder().setIdKeyString(id.getOriginalKey()))
            .setDeclaredTypeId(a.getDeclaredTypeId())
            .setIsDropped(a.isDropped());
        // A dropped assignment carries only its id, declared type and dropped flag; value,
        // operator and indices stay unset.
        if (!a.isDropped()) {
          // Values travel as typed JSON text inside the protobuf message.
          assignment.setValue(JsonValue.newBuilder().setJsonValue(EPExHistoryEventJson.typedJson(a.getVal())))
              .setOperator(a.getOperator());
          // Null indices and an empty index list both leave the repeated field empty, so a reader
          // cannot tell them apart.
          if (a.getIndices() != null) {
            for (com.torneno.core.expr.portable.Value index : a.getIndices()) {
              assignment.addIndices(JsonValue.newBuilder().setJsonValue(EPExHistoryEventJson.typedJson(index)));
            }
          }
        }
        domain.addAssignments(assignment);
      }
    }
    DomainAssignments.Builder assignments = DomainAssignments.newBuilder();
    byDomain.values().forEach(assignments::addDomainAssignment);
    return assignments.build();
  }

  private static Timestamp timestamp(Instant instant) {
    // Seconds and nanos map directly: 1.5 s after the epoch gives seconds 1 and nanos 500000000,
    // and 0.5 s before it gives seconds -1 and nanos 500000000, since Instant keeps nanos
    // non-negative.
    return Timestamp.newBuilder().setSeconds(instant.getEpochSecond()).setNanos(instant.getNano()).build();
  }
}
