package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.util.ImmutableTimeZone;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A request to run an actor, or a continuation of one: which actor definition, which runtime, who
 * invoked it, where it continues and with what value, the frames of the actors that await it; kept as
 * an actor request record (what the queues carry), with the metadata of its queueing.
 */
public interface ActorRequestEvaluable {
  /**
   * For an action or a system process this uuid names no ActorDefinition, and getActorDefinition()
   * is empty.
   */
  String getActorDefinitionUuid();

  /** The definition of the actor requested, when it is an actor (not an action or system process). */
  Optional<ActorDefinition> getActorDefinition();

  /**
   * The uuid of this run of the actor; getRootRuntimeUuid() falls back to it.
   */
  String getRuntimeUuid();

  /** The runtime uuid of the outermost actor of the request's frames (its process), or its own. */
  String getRootRuntimeUuid();

  /** The runtime uuid of the process that requested this one's process, or null. */
  String getIncomingParentRuntimeUuid();

  /** The definition uuid of the flow by which the actor was reached, or null. */
  String getIncomingDefinition();

  /** The runtime uuid of the node instance by which the actor was reached, or null. */
  String getIncoming();

  /** The domain of the actor: an actor, an action or a system process. */
  Domain getDomain();

  /** The version suffix of the actor definition. */
  String getSuffix();

  String getAppianVersion();

  /** The statement at which the actor continues; negative when it starts. */
  int getContinueAt();

  /** The value the actor continues with. */
  Value getContinuationValue();

  /** The frames of the actors that await or expose data to this one, the top first, as records. */
  Record[] getActorFrameStack();

  /**
   * The frames as objects, as opposed to the records of getActorFrameStack().
   */
  List<ActorFrame> getDataFrames();

  /** Whether a frame awaits the actor: its result continues another actor. */
  boolean isContinuationPossible();

  /** The flags and the data type evolution map of the request. */
  ImmutableDictionary getMap();

  /**
   * The username of whoever initiated the request; the calendar, locale and time zone below are
   * that initiator's too.
   */
  String getInitiatorUsername();

  String getInitiatorCalendarId();

  Locale getInitiatorLocale();

  ImmutableTimeZone getInitiatorTimeZone();

  /** How deep the request is in subprocesses. */
  int getDepth();

  /** When the actor times out, in epoch milliseconds, or null. */
  Long getTimeout();

  /** The key under which the request's committed transaction is marked. */
  DataProtocolKey getTransactionalIdentifier();

  /** The Kafka partition the request is assigned to, when it is. */
  Optional<Integer> getPartition();

  /** When the request was queued, in epoch milliseconds, or null. */
  Long getEnqueueTimeStamp();

  /** Whether running the actor may have effects outside EPEx, so that it must not be replayed. */
  boolean hasSideEffects();

  /** Whether the request goes to another server's queue. */
  boolean isExternal();

  boolean isAsynchronous();

  boolean isSystemProcess();

  /** The id of the process model of the process engine that the request runs, when it runs one. */
  Optional<Long> getKProcessModelId();

  /** The id of the process engine's process that the runtime uuid stands for, when it stands for one. */
  Optional<Long> kProcessId();

  /** The request as an actor request record. */
  Record toRecord();

  Record getActorRequestEvalRecord();

  /** The request's record as JSON, as the queues carry it. */
  String toJson();

  /** The actor ready to run, its bindings made through the driver access. */
  PreparedActor prepareActor(DriverAccess driverAccess);

  String getIdentifierForLogMessage(boolean isOuter);

  /**
   * The tracing span context carried with the request, as string keys and values.
   */
  Map<String, String> getTracingSpanContext();

  /**
   * Gives factories for requests built from this one; a factory holds one request's settings, so
   * each build gets a fresh one.
   */
  Supplier<ActorRequestEvaluableFactory> getActorRequestEvaluableFactorySupplier();
}
