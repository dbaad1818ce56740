package com.torneno.expr.server.environment.epex.security;

/** What a user may do to a process model. */
public enum ProcessModelAction {
  /**
   * The action is not consulted; administering the model decides.
   */
  VIEW
}
