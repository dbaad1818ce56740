package com.torneno.expr.server.environment.epex.history;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.process.execution.service.ElasticNodeStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A history event of an EPEx process: what happened to the process or one of its nodes (its types),
 * when, and the variables assigned meanwhile. The process's events are published on the metadata topic
 * and stored in time buckets (hours), from which the process event query service reads them back.
 * Built by a {@link Builder} as the node runs; read back from its serialized form by a {@link Reassembler}.
 */
public record EPExHistoryEvent(
    String processRuntimeUuid,
    String outerActorDefinitionUuid,
    boolean isOuterActorHistoryEvent,
    boolean isProcessRequested,
    boolean hasProcessCompleted,
    Instant processEnqueueTime,
    Instant processStartTime,
    Instant processEndTime,
    String nodeRuntimeUuid,
    String previousNodeRuntimeUuid,
    String nodeActorDefinitionUuid,
    String nodeType,
    String nodeActivityClassId,
    String subprocessUuid,
    String subprocessDefinitionUuid,
    String nodeSecurityContextUserUuid,
    ElasticNodeStatus nodeStatus,
    Instant nodeEndTimestamp,
    String errorMessage,
    Instant historyEventTimestamp,
    Instant bucketTimestamp,
    int eventIndex,
    Set<EPExHistoryEventType> eventTypes,
    List<String> variablesModified,
    EPExHistoryVariableState state) implements ProcessMetadata {

  /** The length of the time buckets in which history events are stored. */
  public static final ChronoUnit BUCKET_UNIT = ChronoUnit.HOURS;

  /** The most variables whose assignments one event carries; more are split over several events. */
  public static final int MAX_VARIABLES_PER_EVENT = 50;

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Reassembler newReassembler() {
    return new Reassembler();
  }

  /** Collects an event as its process or node runs. */
  public static class Builder {
    String processRuntimeUuid;
    String outerActorDefinitionUuid;
    boolean isOuterActorHistoryEvent;
    boolean isProcessRequested;
    boolean hasProcessCompleted;
    Instant processEnqueueTime;
    Instant processStartTime;
    Instant processEndTime;
    String nodeRuntimeUuid;
    String previousNodeRuntimeUuid;
    String nodeActorDefinitionUuid;
    String nodeType;
    String nodeActivityClassId;
    String subprocessUuid;
    String subprocessDefinitionUuid;
    String nodeSecurityContextUserUuid;
    ElasticNodeStatus nodeStatus;
    Instant nodeEndTime;
    String errorMessage;
    Instant historyEventTimestamp;
    Instant bucketTimestamp;
    int eventIndex;
    /**
     * An EnumSet so that build can copy it with EnumSet.copyOf even when empty; that call throws
     * on an empty collection of any other kind.
     */
    final Set<EPExHistoryEventType> eventTypes = EnumSet.noneOf(EPExHistoryEventType.class);
    List<String> variablesModified;
    /**
     * Final and handed out by getProcessVariableAssignments, whose callers add assignments into it
     * directly.
     */
    final EPExHistoryVariableState state = new EPExHistoryVariableState();

    Builder() {}

    /** Stamps the event with the current time and the time bucket that holds it. */
    public Builder setHistoryEventAndBucketTimestamps() {
      // One clock reading serves both, so the event always falls inside its bucket: 10:42:17.5Z
      // lies in the bucket 10:00Z. Instants truncate in UTC.
      Instant now = Instant.now();
      this.historyEventTimestamp = now;
      this.bucketTimestamp = now.truncatedTo(BUCKET_UNIT);
      return this;
    }

    public Builder setProcessRuntimeUuid(String processRuntimeUuid) {
      this.processRuntimeUuid = processRuntimeUuid;
      return this;
    }

    public Builder setOuterActorDefinitionUuid(String outerActorDefinitionUuid) {
      this.outerActorDefinitionUuid = outerActorDefinitionUuid;
      return this;
    }

    public Builder setIsOuterActorHistoryEvent(boolean isOuterActorHistoryEvent) {
      this.isOuterActorHistoryEvent = isOuterActorHistoryEvent;
      return this;
    }

    public Builder setIsProcessRequested(boolean isProcessRequested) {
      this.isProcessRequested = isProcessRequested;
      return this;
    }

    public Builder setHasProcessCompleted(boolean hasProcessCompleted) {
      this.hasProcessCompleted = hasProcessCompleted;
      return this;
    }

    public Builder setProcessEnqueueTime(Instant processEnqueueTime) {
      this.processEnqueueTime = processEnqueueTime;
      return this;
    }

    public Builder setProcessStartTime(Instant processStartTime) {
      this.processStartTime = processStartTime;
      return this;
    }

    public Builder setProcessEndTime(Instant processEndTime) {
      this.processEndTime = processEndTime;
      return this;
    }

    public Builder setNodeRuntimeUuid(String nodeRuntimeUuid) {
      this.nodeRuntimeUuid = nodeRuntimeUuid;
      return this;
    }

    public Builder setPreviousNodeRuntimeUuid(String previousNodeRuntimeUuid) {
      this.previousNodeRuntimeUuid = previousNodeRuntimeUuid;
      return this;
    }

    public Builder setNodeActorDefinitionUuid(String nodeActorDefinitionUuid) {
      this.nodeActorDefinitionUuid = nodeActorDefinitionUuid;
      return this;
    }

    public Builder setNodeType(String nodeType) {
      this.nodeType = nodeType;
      return this;
    }

    public Builder setNodeActivityClassId(String nodeActivityClassId) {
      this.nodeActivityClassId = nodeActivityClassId;
      return this;
    }

    public Builder setSubprocessUuid(String subprocessUuid) {
      this.subprocessUuid = subprocessUuid;
      return this;
    }

    public Builder setSubprocessDefinitionUuid(String subprocessDefinitionUuid) {
      this.subprocessDefinitionUuid = subprocessDefinitionUuid;
      return this;
    }

    public Builder setNodeSecurityContextUserUuid(String nodeSecurityContextUserUuid) {
      this.nodeSecurityContextUserUuid = nodeSecurityContextUserUuid;
      return this;
    }

    public Builder setNodeStatus(ElasticNodeStatus nodeStatus) {
      this.nodeStatus = nodeStatus;
      return this;
    }

    public Builder setNodeEndTime(Instant nodeEndTime) {
      this.nodeEndTime = nodeEndTime;
      return this;
    }

    public Builder setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public Builder setEventIndex(int eventIndex) {
      this.eventIndex = eventIndex;
      return this;
    }

    public Builder addEventType(EPExHistoryEventType eventType) {
      eventTypes.add(eventType);
      return this;
    }

    public String getProcessRuntimeUuid() {
      return processRuntimeUuid;
    }

    public String getSubprocessUuid() {
      return subprocessUuid;
    }

    public String getSubprocessDefinitionUuid() {
      return subprocessDefinitionUuid;
    }

    /** The variables assigned so far, to which an assignment made before the node ran may be added. */
    public EPExHistoryVariableState getProcessVariableAssignments() {
      return state;
    }

    /** Records an assignment made while the node runs, with the declared type of its variable. */
    public Builder updateState(Value.Assignment assignment, long declaredTypeId) {
      Id id = assignment.getId();
      // The value is stored as a value of the assignment's type; the id's domain decides whether
      // it counts as a process variable.
      state.addAssignment(EPExHistoryAssignment.getBuilder()
          .operator(assignment.getOperator().name())
          .val(assignment.getType().valueOf(assignment.getValue()))
          .indices(assignment.getIndices())
          .declaredTypeId(declaredTypeId)
          .processVariableAssignment(id.isDomain(Domain.PV))
          .build(), id);
      return this;
    }

    /**
     * Records an assignment made while the node runs when the history keeps it: a process variable's
     * only when its annotations ask to log its changes, any other (process and task properties) always.
     */
    public Builder validateAndUpdateState(Value.Assignment assignment, long declaredTypeId) {
      return validateAndUpdateState(assignment, assignment.getAnnotations(), declaredTypeId);
    }

    /** As {@link #validateAndUpdateState(Value.Assignment, long)}, with the variable's annotations given. */
    public Builder validateAndUpdateState(Value.Assignment assignment, AnnotationList annotations, long declaredTypeId) {
      boolean processVariable = assignment.getId().isDomain(Domain.PV);
      // A process variable with null annotations is never recorded.
      if (processVariable && (annotations == null || !annotations.hasAnnotation(ActorAnnotation.LOG_CHANGES.getKey()))) {
        return this;
      }
      return updateState(assignment, declaredTypeId);
    }

    /** Sets what the event lacks of its node and process from the node's request and its process's bindings. */
    public Builder setNodePropertiesIfMissing(EPExBindings bindings, ActorRequestEvaluable actorRequestEvaluable) {
      // Only null fields are filled; values already set are kept.
      if (nodeRuntimeUuid == null) {
        nodeRuntimeUuid = actorRequestEvaluable.getRuntimeUuid();
      }
      if (nodeActorDefinitionUuid == null) {
        nodeActorDefinitionUuid = actorRequestEvaluable.getActorDefinitionUuid();
      }
      if (previousNodeRuntimeUuid == null) {
        previousNodeRuntimeUuid = actorRequestEvaluable.getIncoming();
      }
      // Left null when the bindings have no outer actor runtime uuid.
      if (processRuntimeUuid == null && bindings.getOuterActorRuntimeUuid() != null) {
        processRuntimeUuid = bindings.getOuterActorRuntimeUuid().toString();
      }
      if (outerActorDefinitionUuid == null) {
        outerActorDefinitionUuid = bindings.getOuterActorDefinitionUuid();
      }
      return this;
    }

    /**
     * The events to publish: the event, split into several (numbered from its index) when it holds the
     * assignments of more variables than one event carries; each part holds all else.
     */
    public List<EPExHistoryEvent> splitHistoryEvents() {
      Map<Id, List<EPExHistoryAssignment>> assignments = state.getAssignments();
      // At exactly 50 variables the event stays whole.
      if (assignments.size() <= MAX_VARIABLES_PER_EVENT) {
        return List.of(build());
      }
      List<EPExHistoryEvent> events = new ArrayList<>();
      List<Map.Entry<Id, List<EPExHistoryAssignment>>> entries = new ArrayList<>(assignments.entrySet());
      // Each part takes up to 50 variables, numbered on from eventIndex: 120 variables at index 3
      // give parts of 50, 50 and 20 at indices 3, 4 and 5. A variable's assignments always stay
      // together in one part.
      for (int from = 0, index = eventIndex; from < entries.size(); from += MAX_VARIABLES_PER_EVENT, index++) {
        // A plain Builder even when this is a Reassembler, so each part derives its variables
        // modified from its own assignments.
        Builder part = copyWithoutState();
        part.eventIndex = index;
        for (Map.Entry<Id, List<EPExHistoryAssignment>> entry
            : entries.subList(from, Math.min(entries.size(), from + MAX_VARIABLES_PER_EVENT))) {
          entry.getValue().forEach(assignment -> part.state.addAssignment(assignment, entry.getKey()));
        }
        events.add(part.build());
      }
      return events;
    }

    /**
     * Copies all but eventIndex, set per part, and the state and variables modified, which each
     * part rebuilds; a field added to the builder must be copied here too.
     */
    private Builder copyWithoutState() {
      Builder copy = new Builder();
      copy.processRuntimeUuid = processRuntimeUuid;
      copy.outerActorDefinitionUuid = outerActorDefinitionUuid;
      copy.isOuterActorHistoryEvent = isOuterActorHistoryEvent;
      copy.isProcessRequested = isProcessRequested;
      copy.hasProcessCompleted = hasProcessCompleted;
      copy.processEnqueueTime = processEnqueueTime;
      copy.processStartTime = processStartTime;
      copy.processEndTime = processEndTime;
      copy.nodeRuntimeUuid = nodeRuntimeUuid;
      copy.previousNodeRuntimeUuid = previousNodeRuntimeUuid;
      copy.nodeActorDefinitionUuid = nodeActorDefinitionUuid;
      copy.nodeType = nodeType;
      copy.nodeActivityClassId = nodeActivityClassId;
      copy.subprocessUuid = subprocessUuid;
      copy.subprocessDefinitionUuid = subprocessDefinitionUuid;
      copy.nodeSecurityContextUserUuid = nodeSecurityContextUserUuid;
      copy.nodeStatus = nodeStatus;
      copy.nodeEndTime = nodeEndTime;
      copy.errorMessage = errorMessage;
      copy.historyEventTimestamp = historyEventTimestamp;
      copy.bucketTimestamp = bucketTimestamp;
      copy.eventTypes.addAll(eventTypes);
      return copy;
    }

    /** Records that the variable was assigned, its assignment dropped from the event. */
    public Builder updateDroppedState(Id id, long declaredTypeId) {
      // Keeps only the type and domain: no operator, value, indices or node, so readers see that
      // the variable was assigned but not to what.
      state.addAssignment(EPExHistoryAssignment.getBuilder()
          .declaredTypeId(declaredTypeId)
          .processVariableAssignment(id.isDomain(Domain.PV))
          .setIsDropped(true)
          .build(), id);
      return this;
    }

    /** The event; the variables it modified are the process variables it assigned (null when none). */
    public EPExHistoryEvent build() {
      // The state goes through ofNode, so assignments without a node are tied to this event's
      // node, and assignments added to the builder afterwards do not reach the event.
      return new EPExHistoryEvent(processRuntimeUuid, outerActorDefinitionUuid, isOuterActorHistoryEvent,
          isProcessRequested, hasProcessCompleted, processEnqueueTime, processStartTime, processEndTime,
          nodeRuntimeUuid, previousNodeRuntimeUuid, nodeActorDefinitionUuid, nodeType, nodeActivityClassId,
          subprocessUuid, subprocessDefinitionUuid, nodeSecurityContextUserUuid, nodeStatus, nodeEndTime,
          errorMessage, historyEventTimestamp, bucketTimestamp, eventIndex, Collections.unmodifiableSet(EnumSet.copyOf(eventTypes)),
          variablesModified(), state.ofNode(nodeRuntimeUuid));
    }

    List<String> variablesModified() {
      // Names in first-assigned order, from the PV domain only; process and task properties never
      // appear.
      List<String> names = new ArrayList<>(state.getProcessVariableAssignments().map(m -> m.keySet()).orElse(Set.of()));
      // Null rather than empty, so the JSON form leaves the field out.
      return names.isEmpty() ? null : List.copyOf(names);
    }
  }

  /**
   * Rebuilds an event read back from its serialized form: the timestamps, the time bucket and the
   * variables modified are the ones read, not the builder's own.
   */
  public static final class Reassembler extends Builder {
    /**
     * Set once setVariablesModified is called, even with null; until then the event has no
     * variables modified, whatever its assignments.
     */
    private boolean variablesModifiedRead;

    Reassembler() {}

    public Reassembler setHistoryEventTimestamp(Instant historyEventTimestamp) {
      this.historyEventTimestamp = historyEventTimestamp;
      return this;
    }

    public Reassembler setBucketTimestamp(Instant bucketTimestamp) {
      this.bucketTimestamp = bucketTimestamp;
      return this;
    }

    public Reassembler setVariablesModified(List<String> variablesModified) {
      // Copied, so later changes to the caller's list do not reach the event; List.copyOf throws
      // on a null name.
      this.variablesModified = variablesModified == null ? null : List.copyOf(variablesModified);
      this.variablesModifiedRead = true;
      return this;
    }

    @Override
    List<String> variablesModified() {
      return variablesModifiedRead ? variablesModified : null;
    }
  }
}
