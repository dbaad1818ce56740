package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;

import java.util.Optional;

/** Records the failure of a prepared actor against its process. */
public interface PreparedActorExceptionHandler {
  /** Returns the actor to run in its place, if any. */
  Optional<PreparedActor> processException(PreparedActor preparedActor, Throwable t, ActorRequestEvaluable actorRequest,
      DriverAccess driverAccess, boolean shouldEmitHistoryEvent);
}
