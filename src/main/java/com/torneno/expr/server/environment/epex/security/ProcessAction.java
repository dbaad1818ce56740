package com.torneno.expr.server.environment.epex.security;

/** What a user may do to the processes of a process model. */
public enum ProcessAction {
  /**
   * Printed by its name in the message of a refused action.
   */
  VIEW,
  STOP_AND_PAUSE,
  DELETE
}
