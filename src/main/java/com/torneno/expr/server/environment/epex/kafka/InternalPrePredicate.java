package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandler;

/** A check that a pending request must pass before its prepared actor runs; false when it must not run. */
@FunctionalInterface
public interface InternalPrePredicate {
  /**
   * Gets all the check may need: the exception handler, the request, its prepared actor, the
   * driver access and the db marker.
   */
  boolean test(PreparedActorExceptionHandler exceptionHandler, ActorRequestEvaluable actorRequest,
      PreparedActor preparedActor, DriverAccess driverAccess, ActorDbMarker actorDbMarker);
}
