package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

/** Marks in the store the actor requests whose transaction was committed, so that they are not run twice. */
public interface ActorDbMarker {
  /**
   * True when the request's transaction was already committed, so it must not run again.
   */
  boolean hasMarker(ActorRequestEvaluable actorRequestEvaluable);

  void writeMarker(ActorRequestEvaluable actorRequestEvaluable);

  void removeMarker(ActorRequestEvaluable actorRequestEvaluable);
}
