package com.torneno.expr.server.environment.epex.exec;

import java.util.List;

/** Records the result of an actor on its process and returns the flows that follow it. */
public interface ActorResultProcessor {
  /**
   * The prepared actor passed is the one whose run gave the result.
   */
  List<ActorRequestEvaluable> processResult(ActorRequestEvaluable actorRequestEvaluable, PreparedActor preparedActor,
      ActorResult actorResult);
}
