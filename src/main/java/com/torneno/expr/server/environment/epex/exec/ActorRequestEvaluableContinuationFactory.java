package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.services.ScopeStore;

import java.util.Optional;

/** Builds the requests that continue other requests. */
public interface ActorRequestEvaluableContinuationFactory {
  /** A copy of the source whose continuation value is the message properties (with the token, when given). */
  ActorRequestEvaluable buildWithContinuationValue(ActorRequestEvaluable source, ImmutableDictionary msgProperties,
      Integer partition, String token);

  /** The request that continues the actor of the source's first call frame with the value, if it has one. */
  Optional<ActorRequestEvaluable> createContinuationActorRequest(ActorRequestEvaluable source, Value continuationValue,
      boolean isOuterActorCompletion, boolean isContinuationRequestFromK, DriverAccess transactionalDriver,
      ScopeStore scopeStore);
}
