package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.services.ServiceContext;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Builds actor requests: from what the queues hold, from an actor request record and its invoker, or as
 * the continuation of another request; the setters give what the built request is to hold.
 */
public interface ActorRequestEvaluableFactory {
  /**
   * The actor request of a Kafka record whose value is an actor request record's JSON, its user
   * given by uuid.
   */
  ActorRequestEvaluable buildWithUserUuid(ConsumerRecord<String, String> consumerRecord);

  /** The actor request of a Kafka record, its user as it is. */
  ActorRequestEvaluable build(ConsumerRecord<String, String> consumerRecord);

  /** The actor request of an actor request record, its user given by uuid. */
  ActorRequestEvaluable buildWithUserUuid(Record actorRequestEvaluable);

  /**
   * The actor request of an actor request record, its user as it is.
   */
  ActorRequestEvaluable build(Record actorRequestEvaluable);

  /** The request of an actor request (its annotations, definition, parameters), invoked by the user of the context. */
  ActorRequestEvaluable build(Record actorRequestRecord, ServiceContext serviceContext, ActorFrameStack actorFrameStack);

  /**
   * Like the build above, but the invoker's session is given as a record instead of a service
   * context.
   */
  ActorRequestEvaluable build(Record actorRequestRecord, Record invokingUserSession, ActorFrameStack actorFrameStack);

  /** A request that continues the source's actor, with the frames given. */
  ActorRequestEvaluable build(ActorRequestEvaluable source, Record[] actorFrameStack);

  /**
   * Each setter returns a factory, so settings chain before a build.
   */
  ActorRequestEvaluableFactory setEnqueueTimeStamp(Long enqueueTimeStamp);

  ActorRequestEvaluableFactory setOverrideSuffix(String overrideSuffix);

  ActorRequestEvaluableFactory setExternal(boolean isExternal);

  ActorRequestEvaluableFactory setContinuationValue(Value continuationValue);

  ActorRequestEvaluableFactory setInvokerDefinitionUuid(String invokerDefinitionUuid);

  ActorRequestEvaluableFactory setRuntimeScopeUuid(String runtimeScopeUuid);

  /**
   * Negative when the actor starts, as getContinueAt() reads it.
   */
  ActorRequestEvaluableFactory setContinueAt(Integer continueAt);

  /**
   * The domain given by its name: an actor, an action or a system process.
   */
  ActorRequestEvaluableFactory setDomain(String domain);

  ActorRequestEvaluableFactory setInitiatorUsername(String initiatorUsername);

  ActorRequestEvaluableFactory setInvokerUuid(String invokerUuid);

  ActorRequestEvaluableFactory setDepth(int depth);

  ActorRequestEvaluableFactory setPartition(Integer partition);

  /** Whether the users of the records built are given by username (true) or uuid. */
  ActorRequestEvaluableFactory setUsername(boolean username);

  /**
   * The id of the process engine's process model, read back as getKProcessModelId().
   */
  ActorRequestEvaluableFactory setPmid(Long pmid);

  /**
   * getRootRuntimeUuid() falls back to the request's own runtime uuid when this is unset.
   */
  ActorRequestEvaluableFactory setRootRuntimeUuid(String rootRuntimeUuid);

  ActorRequestEvaluableFactory setAsynchronous(boolean isAsynchronous);

  /**
   * When the actor times out, in epoch milliseconds, as getTimeout() reads it.
   */
  ActorRequestEvaluableFactory setTimeout(Long timeout);

  /** The flags ({@link ActorRequestFlags}) of the request built. */
  ActorRequestEvaluableFactory setInitiateFlags(int flags);

  /**
   * Holds the flags and the data type evolution map of the request.
   */
  ActorRequestEvaluableFactory setMap(ImmutableDictionary map);

  /**
   * Read back by hasSideEffects().
   */
  ActorRequestEvaluableFactory setSideEffect(boolean sideEffects);

  ActorRequestEvaluableFactory setIncomingParentRuntimeUuid(String incomingParentRuntimeUuid);

  ActorRequestEvaluableFactory setTracingSpanContext(Map<String, String> tracingSpanContext);
}
