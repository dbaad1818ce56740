/*
 * Adapts an ActorRequestEvaluable held in memory to the PendingActorRequest interface, with no
 * pre-predicates and no Kafka record behind it.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

public record InMemoryQueuePendingActorRequest(ActorRequestEvaluable actorRequestEvaluable) implements PendingActorRequest {

  public InMemoryQueuePendingActorRequest {
    // The compact constructor requires a non-null evaluable that already has a Kafka partition;
    // otherwise checkState fails with the formatted message.
    Objects.requireNonNull(actorRequestEvaluable);
    EPExPreconditions.checkState(actorRequestEvaluable.getPartition().isPresent(),
        "Actor %s must be assigned to a Kafka partition", actorRequestEvaluable);
  }

  @Override
  public ActorRequestEvaluable getActorRequestEvaluable() {
    return actorRequestEvaluable();
  }

  @Override
  public long getQueuedTime() {
    Long enqueueTimestamp = actorRequestEvaluable.getEnqueueTimeStamp();
    // A missing enqueue timestamp becomes Long.MIN_VALUE, which compares below any real timestamp,
    // so such a request looks oldest.
    return enqueueTimestamp != null ? enqueueTimestamp : Long.MIN_VALUE;
  }

  @Override
  public Collection<InternalPrePredicate> getPrePredicates() {
    return Collections.emptySet();
  }

  @Override
  public Optional<KafkaRecordReference> getKafkaReference() {
    // Always empty because the request was not read from a consumed Kafka record.
    return Optional.empty();
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" + actorRequestEvaluable + "]";
  }
}
