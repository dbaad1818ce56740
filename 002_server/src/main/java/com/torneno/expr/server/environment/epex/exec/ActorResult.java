package com.torneno.expr.server.environment.epex.exec;

import java.util.Optional;

/** The result of running an actor. */
public interface ActorResult {
  boolean isSuccess();

  /** Whether the actor continues in another request. */
  boolean isContinuationRequired();

  /** Whether the actor was the last element of its node, when that is known. */
  Optional<Boolean> isFinalElement();

  Optional<ProcessResultInfo> getProcessResultInfo();
}
