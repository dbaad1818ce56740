package com.torneno.expr.server.environment.epex.logging;

/** The debug events of a prepared actor. */
public enum PreparedActorDebugType {
  /**
   * Constants are kept alphabetical; inserting one shifts the ordinal() of those after it.
   */
  EVALUATION,
  K_SUBPROCESS_STARTED,
  SET_SNAPSHOT,
  SUBPROCESS_IN_EPEX_STARTED,
  SUBPROCESS_INVOKED
}
