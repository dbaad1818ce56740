package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;

import java.util.UUID;

/** The bindings of a running actor: its names' values, kept through its driver access. */
public interface EPExBindings {
  /** The value of the name in the actor's own scope, or null when unbound. */
  Value getLocal(Id id, boolean crossedContextBoundary);

  void insertValue(Id id, Value value);

  DriverAccess getDriverAccess();

  /** The runtime uuid of the outer actor (the process). */
  UUID outerActorRuntimeUuid();
}
