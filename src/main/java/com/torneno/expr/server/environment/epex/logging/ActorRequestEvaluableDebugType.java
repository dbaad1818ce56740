package com.torneno.expr.server.environment.epex.logging;

/** The debug events of an actor request. */
public enum ActorRequestEvaluableDebugType {
  /**
   * Each constant names the step that logged the debug line.
   */
  ACTOR_DEFINITION_MISSING,
  RESOLVED_DESIGNER,
  RESOLVED_INITIATOR,
  TARGET_LENGTH_NORMALIZED,
  RESET_TO_PARENT_PROCESS_INITIATOR
}
