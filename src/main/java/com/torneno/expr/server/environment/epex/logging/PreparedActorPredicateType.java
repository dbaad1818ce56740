package com.torneno.expr.server.environment.epex.logging;

/** The predicates a prepared actor must pass: the pool's before and after it runs, and its request's own. */
public enum PreparedActorPredicateType {
  /**
   * Declaration order sets ordinal() and compareTo; this order is not alphabetical.
   */
  PRE,
  PRE_INTERNAL,
  POST
}
