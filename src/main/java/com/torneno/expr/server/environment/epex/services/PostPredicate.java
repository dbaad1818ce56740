package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exec.ActorResult;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;

/** A check the executor's pool makes of an actor's result; false when the result must not be kept. */
@FunctionalInterface
public interface PostPredicate {
  /**
   * Called after the actor ran, with the result it produced.
   */
  boolean test(PreparedActor preparedActor, ActorResult actorResult);
}
