package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.Collection;
import java.util.Optional;

/** An actor request waiting in a queue. */
public interface PendingActorRequest {
  /** When the request was queued, in epoch milliseconds. */
  long getQueuedTime();

  ActorRequestEvaluable getActorRequestEvaluable();

  /** The checks the request must pass before its actor runs. */
  Collection<InternalPrePredicate> getPrePredicates();

  /** The Kafka record the request was read from, when it came from Kafka. */
  Optional<KafkaRecordReference> getKafkaReference();
}
