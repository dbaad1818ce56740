package com.torneno.expr.server.environment.epex.binding;

/** Which child processes of a process a query returns. */
public enum ChildProcessQueryType {
  /**
   * Synchronous and asynchronous children are recorded under separate keys; a query picks one kind
   * or both.
   */
  ALL_CHILDREN,
  SYNCHRONOUS_CHILDREN,
  ASYNCHRONOUS_CHILDREN
}
