package com.torneno.expr.server.environment.epex.logging;

/** The failures around an actor request. */
public enum ActorRequestEvaluableErrorType {
  /**
   * Each constant names the step that failed.
   */
  PROCESS_ANNOTATION_MISSING,
  WRITE_MARKER_FAILED,
  REMOVE_MARKER_FAILED
}
