package com.torneno.expr.server.environment.epex.metadata.history.util;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.epex.kafka.protobuf.ProtobufUtils;
import com.torneno.epex.kafka.protobuf.proto.ActorInfo;
import com.torneno.epex.kafka.protobuf.proto.Assignment;
import com.torneno.epex.kafka.protobuf.proto.DomainAssignment;
import com.torneno.epex.kafka.protobuf.proto.DomainAssignments;
import com.torneno.epex.kafka.protobuf.proto.EventMetadata;
import com.torneno.epex.kafka.protobuf.proto.NodeInfo;
import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.kafka.protobuf.proto.ProcessInfo;
import com.torneno.epex.kafka.protobuf.proto.StorageInfo;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.google.common.base.MoreObjects;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for converting {@link ProcessEvent} to {@link EPExHistoryEvent}
 */
public final class ProcessEventProtobufConversionUtils {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessEventProtobufConversionUtils.class);

  // Log messages
  private static final String MISSING_FIELDS = "ProcessEvent is missing required fields ";

  // Declared constants
  private static final int COMPLETED = ProcessState.COMPLETED.getCode();
  private static final int REQUESTED = ProcessState.REQUESTED.getCode();

  private ProcessEventProtobufConversionUtils() {
  }

  /**
   * Converts a {@link ProcessEvent} into an {@link EPExHistoryEvent} if all the required fields are present.
   * @param event {@link ProcessEvent} to convert
   * @return Optional of converted {@link EPExHistoryEvent}
   */
  public static Optional<EPExHistoryEvent> toEPExHistoryEvent(ProcessEvent event) {
    // Verify required attributes
    boolean hasTimestamp = event.hasTimestamp();
    boolean hasProcessInfo = event.hasProcessInfo();
    // This is checked only when process info is present, because reading a nested field of an
    // absent message yields a default instance.
    boolean hasRuntimeUuid = hasProcessInfo && event.getProcessInfo().hasRuntimeUuid();

    // An incomplete event is skipped with a warning rather than thrown, so the caller can keep
    // processing the rest of the stream.
    if (!hasTimestamp || !hasProcessInfo || !hasRuntimeUuid) {
      LOG.warn(MoreObjects.toStringHelper(MISSING_FIELDS)
              .add("hasTimestamp", hasTimestamp)
              .add("hasProcessInfo", hasProcessInfo)
              .add("hasRuntimeUuid", hasRuntimeUuid)
              .toString());
      return Optional.empty();
    }

    // Set fields in the reassembler
    EPExHistoryEvent.Reassembler reassembler = EPExHistoryEvent.newReassembler();
    // Optional sections are copied only when present. Unguarded protobuf getters return default
    // instances, which would write empty values into the event.
    if (event.hasError()) {
      com.torneno.epex.kafka.protobuf.proto.Error error = event.getError();
      reassembler.setErrorMessage(error.getErrorMessage());
    }
    // Presence of the timestamp was verified above.
    reassembler.setHistoryEventTimestamp(ProtobufUtils.protoToInstant(event.getTimestamp()));
    setProcessInfo(reassembler, event.getProcessInfo());
    if (event.hasNodeInfo()) {
      setNodeInfo(reassembler, event.getNodeInfo());
    }
    if (event.hasActorInfo()) {
      setActorInfo(reassembler, event.getActorInfo());
    }
    if (event.hasStorageInfo()) {
      setStorageInfo(reassembler, event.getStorageInfo());
    }
    if (event.hasDomainAssignments()) {
      setDomainAssignments(reassembler, event.getDomainAssignments());
    }
    if (event.hasVariablesModified()) {
      reassembler.setVariablesModified(event.getVariablesModified().getModifiedVariableNamesList());
    }
    if (event.hasEventMetadata()) {
      setEventMetadata(reassembler, event.getEventMetadata());
    }
    return Optional.of(reassembler.build());
  }

  /**
   * Sets the event metadata in the builder from a ProcessEvent
   * @param builder The builder to set event metadata fields in
   * @param eventMetadata The EventMetadata to get the event index from
   */
  private static void setEventMetadata(EPExHistoryEvent.Builder builder, EventMetadata eventMetadata) {
    builder.setEventIndex(eventMetadata.getEventIndex());
  }

  /**
   * Sets the process info in the builder from a ProcessEvent
   * @param builder The builder to set process info fields in
   * @param processInfo The ProcessInfo to get process info from
   */
  private static void setProcessInfo(EPExHistoryEvent.Builder builder, ProcessInfo processInfo) {
    if (processInfo.hasRuntimeUuid()) {
      builder.setProcessRuntimeUuid(ProtobufUtils.protoToString(processInfo.getRuntimeUuid()));
    }
    if (processInfo.hasDefinitionUuid()) {
      builder.setOuterActorDefinitionUuid(ProtobufUtils.protoToString(processInfo.getDefinitionUuid()));
    }
    if (processInfo.hasEnqueueTimestamp()) {
      builder.setProcessEnqueueTime(ProtobufUtils.protoToInstant(processInfo.getEnqueueTimestamp()));
    }
    if (processInfo.hasStartTimestamp()) {
      builder.setProcessStartTime(ProtobufUtils.protoToInstant(processInfo.getStartTimestamp()));
    }
    if (processInfo.hasEndTimestamp()) {
      builder.setProcessEndTime(ProtobufUtils.protoToInstant(processInfo.getEndTimestamp()));
    }
    if (processInfo.hasProcessState()) {
      int state = processInfo.getProcessState().getState();
      // Both flags come from one state code, so states other than COMPLETED and REQUESTED set both
      // to false. With no process state, neither flag is set here.
      builder.setHasProcessCompleted(COMPLETED == state);
      builder.setIsProcessRequested(REQUESTED == state);
    }
  }

  /**
   * Sets the actor info in the builder from a ProcessEvent
   * @param builder The builder to set actor info fields in
   * @param actorInfo The ActorInfo to get actor info from
   */
  private static void setActorInfo(EPExHistoryEvent.Builder builder, ActorInfo actorInfo) {
    // This is called only when actor info is present. Otherwise the builder keeps its own default
    // for this flag.
    builder.setIsOuterActorHistoryEvent(actorInfo.getIsOuterActor());
  }

  /**
   * Sets the node info in the builder from a ProcessEvent
   * @param builder The builder to set node info fields in
   * @param nodeInfo The NodeInfo to get node info from
   */
  private static void setNodeInfo(EPExHistoryEvent.Builder builder, NodeInfo nodeInfo) {
    if (nodeInfo.hasRuntimeUuid()) {
      builder.setNodeRuntimeUuid(ProtobufUtils.protoToString(nodeInfo.getRuntimeUuid()));
    }
    if (nodeInfo.hasIncomingNodeRuntimeUuid()) {
      builder.setPreviousNodeRuntimeUuid(ProtobufUtils.protoToString(nodeInfo.getIncomingNodeRuntimeUuid()));
    }
    if (nodeInfo.hasNodeType()) {
      builder.setNodeType(nodeInfo.getNodeType().getType());
    }
    if (nodeInfo.hasNodeActivityClassId()) {
      builder.setNodeActivityClassId(nodeInfo.getNodeActivityClassId().getId());
    }
    if (nodeInfo.hasSubprocessUuid()) {
      builder.setSubprocessUuid(ProtobufUtils.protoToString(nodeInfo.getSubprocessUuid()));
    }
    if (nodeInfo.hasNodeState()) {
      int state = nodeInfo.getNodeState().getState();
      builder.setNodeStatus(ElasticNodeStatus.fromCode(state));
    }
    // Both levels are checked, so a user message without a uuid sets nothing.
    if (nodeInfo.hasNodeSecurityContextUser() && nodeInfo.getNodeSecurityContextUser().hasUserUuid()) {
      builder.setNodeSecurityContextUserUuid(ProtobufUtils.protoToString(nodeInfo.getNodeSecurityContextUser().getUserUuid()));
    }
    if (nodeInfo.hasNodeEndTimestamp()) {
      builder.setNodeEndTime(ProtobufUtils.protoToInstant(nodeInfo.getNodeEndTimestamp()));
    }
    if (nodeInfo.hasDefinitionUuid()) {
      builder.setNodeActorDefinitionUuid(ProtobufUtils.protoToString(nodeInfo.getDefinitionUuid()));
    }
  }

  /**
   * Sets the storage info in the builder from a ProcessEvent
   * @param reassembler The builder to set storage info fields in
   * @param storageInfo The StorageInfo to get storage info from
   */
  private static void setStorageInfo(EPExHistoryEvent.Reassembler reassembler, StorageInfo storageInfo) {
    if (storageInfo.hasBucketTimestamp()) {
      reassembler.setBucketTimestamp(ProtobufUtils.protoToInstant(storageInfo.getBucketTimestamp()));
    }
  }

  /**
   * Sets the domain assignments in the builder from a ProcessEvent
   * @param builder The builder to set domain assignments fields in
   * @param domainAssignments The DomainAssignments to get domain assignments from
   */
  private static void setDomainAssignments(EPExHistoryEvent.Builder builder, DomainAssignments domainAssignments) {
    // Assignments are passed to the builder in message order, and replay later applies them in
    // that order.
    for (DomainAssignment da : domainAssignments.getDomainAssignmentList()) {
      Domain d = Domain.getDomain(da.getDomain());
      for (Assignment a : da.getAssignmentsList()) {
        Id id = new Id(d, a.getId().getIdKeyString());
        long declaredId = a.getDeclaredTypeId();
        // An assignment that is flagged, has no value, or has an empty operator is recorded as
        // dropped with only its declared type. This check also keeps an empty operator away from
        // Lex.Token.valueOf, which would throw on it.
        if (a.getIsDropped() || !a.hasValue() || a.getOperator().isEmpty()) {
          builder.updateDroppedState(id, declaredId);
        } else {
          // The decoded JSON is cast to Variant, and the cast throws ClassCastException if the
          // result is anything else.
          Variant value = (Variant) Type.VARIANT.fromJson(a.getValue().getJsonValue());
          Lex.Token operator = Lex.Token.valueOf(a.getOperator());
          Value[] indices = getIndices(a);

          Value.Assignment assignment = value.assign(id, operator, indices);
          builder.updateState(assignment, declaredId);
        }
      }
    }
  }

  /**
   * No indices gives null, not an empty array. Downstream, null means the assignment targets the
   * whole value.
   */
  private static Value[] getIndices(Assignment assignment) {
    Value[] indices = null;
    if (assignment.getIndicesCount() > 0) {
      indices = new Value[assignment.getIndicesCount()];
      for (int i = 0; i < assignment.getIndicesCount(); i++) {
        indices[i] = (Value) Type.VARIANT.fromJson(assignment.getIndices(i).getJsonValue());
      }
    }
    return indices;
  }
}
