package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exec.PreparedActor;

/** A check the executor's pool makes before a prepared actor runs; false when it must not run. */
@FunctionalInterface
public interface PrePredicate {
  /**
   * Sees only the prepared actor, since no result exists yet.
   */
  boolean test(PreparedActor preparedActor);
}
