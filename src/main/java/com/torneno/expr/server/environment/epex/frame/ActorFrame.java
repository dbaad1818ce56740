package com.torneno.expr.server.environment.epex.frame;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.process.ProcessInstanceContinuationKParentInformation;

import java.util.Objects;

/**
 * A frame of an actor frame stack: the actor (definition, runtime scope, suffix, domain) and the
 * statement at which it continues. A call frame is pushed by an actor that awaits what it requested
 * (its data exposed to the callee, 0, or not, 2); a data frame (1) only exposes an actor's data.
 */
public final class ActorFrame {
  /**
   * The frame kinds kept in dataFrameOnly. Both 0 and 2 are call frames; 1 is not.
   */
  public static final int CALL_FRAME_WITH_DATA_EXPOSED = 0;
  public static final int DATA_FRAME_ONLY = 1;
  public static final int CALL_FRAME_WITHOUT_DATA_EXPOSED = 2;

  private final String actorDefinitionUuid;
  private final Integer continueAt;
  private final String runtimeScopeUuid;
  private final String dataRuntimeScopeUuid;
  private final Integer dataFrameOnly;
  private final String suffix;
  private final String domain;
  private final Long timeout;
  private final String exceptionActorUuidKey;

  public ActorFrame(String actorDefinitionUuid, Integer continueAt, String runtimeScopeUuid, String dataRuntimeScopeUuid,
      Integer dataFrameOnly, String suffix, String domain, Long timeout) {
    // Frames made directly carry no exception actor key; only stored records supply one.
    this(actorDefinitionUuid, continueAt, runtimeScopeUuid, dataRuntimeScopeUuid, dataFrameOnly, suffix, domain, timeout,
        null);
  }

  private ActorFrame(String actorDefinitionUuid, Integer continueAt, String runtimeScopeUuid, String dataRuntimeScopeUuid,
      Integer dataFrameOnly, String suffix, String domain, Long timeout, String exceptionActorUuidKey) {
    this.actorDefinitionUuid = actorDefinitionUuid;
    this.continueAt = continueAt;
    this.runtimeScopeUuid = runtimeScopeUuid;
    this.dataRuntimeScopeUuid = dataRuntimeScopeUuid;
    this.dataFrameOnly = dataFrameOnly;
    this.suffix = suffix;
    this.domain = domain;
    this.timeout = timeout;
    this.exceptionActorUuidKey = exceptionActorUuidKey;
  }

  /** The frame of its stored form (an actor frame record). */
  public static ActorFrame of(Record record) {
    // The record keeps the timeout as a double. Epoch milliseconds stay exact up to 2^53, and
    // longValue drops any fraction.
    Double timeout = (Double) record.getAtIndex(7);
    // The record order differs from the constructor's: index 1 holds the runtime scope and index 3
    // the statement to continue at.
    return new ActorFrame((String) record.getAtIndex(0), (Integer) record.getAtIndex(3), (String) record.getAtIndex(1),
        (String) record.getAtIndex(2), (Integer) record.getAtIndex(4), (String) record.getAtIndex(5),
        (String) record.getAtIndex(6), timeout == null ? null : timeout.longValue(), (String) record.getAtIndex(8));
  }

  public Record toRecord() {
    // The field order must match of(), or frames will not survive a round trip.
    return new Record(Type.ACTOR_FRAME, new Object[] {actorDefinitionUuid, runtimeScopeUuid, dataRuntimeScopeUuid,
        continueAt, dataFrameOnly, suffix, domain, timeout == null ? null : timeout.doubleValue(),
        exceptionActorUuidKey});
  }

  /** Whether a frame of the kind is a call frame (an actor awaits in it). */
  public static boolean isCallFrame(Integer dataFrameOnly) {
    // A null kind is not a call frame.
    return dataFrameOnly != null && dataFrameOnly != DATA_FRAME_ONLY;
  }

  public boolean isCallFrame() {
    return isCallFrame(dataFrameOnly);
  }

  public boolean isCallFrameWithoutDataExposed() {
    return dataFrameOnly != null && dataFrameOnly == CALL_FRAME_WITHOUT_DATA_EXPOSED;
  }

  /** Whether the frame continues a process of the process engine rather than an actor. */
  public boolean isKContinuation() {
    // The process engine's continuations use a fixed uuid in place of an actor definition.
    return ProcessInstanceContinuationKParentInformation.K_CONTINUATION_UUID.equals(actorDefinitionUuid);
  }

  public String getActorDefinitionUuid() {
    return actorDefinitionUuid;
  }

  public Integer getContinueAt() {
    return continueAt;
  }

  public String getRuntimeScopeUuid() {
    return runtimeScopeUuid;
  }

  public Integer getDataFrameOnly() {
    return dataFrameOnly;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getDomain() {
    return domain;
  }

  public Long getTimeout() {
    return timeout;
  }

  public String getExceptionActorUuidKey() {
    return exceptionActorUuidKey;
  }

  @Override
  public boolean equals(Object o) {
    // Frames are equal when all their fields print the same in record form. Each call builds both
    // records.
    return o instanceof ActorFrame other && Objects.equals(toRecord().toString(), other.toRecord().toString());
  }

  @Override
  public int hashCode() {
    return toRecord().toString().hashCode();
  }

  @Override
  public String toString() {
    return toRecord().toString();
  }
}
