package com.torneno.expr.server.environment.epex.logging;

/** The ways a prepared actor fails. */
public enum PreparedActorFailureType {
  /**
   * Constants are kept alphabetical; inserting one shifts the ordinal() of those after it.
   */
  ACTOR_TIMEOUT,
  EVALUATE,
  INSUFFICIENT_PRIVILEGES,
  MARKER_EXISTS,
  NODE_TIMEOUT,
  PROCESS,
  RECORD_ERROR,
  SIDE_EFFECT_CHECK
}
