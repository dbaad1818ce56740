package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.Optional;

/** A request to run an actor: which actor definition, which runtime, and where it continues. */
public interface ActorRequestEvaluable {
  String getActorDefinitionUuid();

  String getRuntimeUuid();

  /** The definition uuid of the flow by which the actor was reached, or null. */
  String getIncomingDefinition();

  /** The domain of the actor: an actor, an action or a process. */
  Domain getDomain();

  /** The statement at which the actor continues; negative when it starts. */
  int getContinueAt();

  /** The key under which the request's committed transaction is marked. */
  DataProtocolKey getTransactionalIdentifier();

  /** The Kafka partition the request is assigned to, when it is. */
  Optional<Integer> getPartition();

  /** When the request was queued, in epoch milliseconds, or null. */
  Long getEnqueueTimeStamp();

  /** Whether running the actor may have effects outside EPEx, so that it must not be replayed. */
  boolean hasSideEffects();
}
