package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.services.PostPredicate;
import com.torneno.expr.server.environment.epex.services.PrePredicate;

import java.util.Collection;

/** Runs the actor of a pending request and handles its result. */
public interface ConsumerRecordProcessor {
  void processRecord(PendingActorRequest pendingActorRequest, Collection<PrePredicate> prePredicates,
      Collection<PostPredicate> postPredicates);
}
