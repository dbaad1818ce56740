package com.torneno.expr.server.environment.epex.binding;

/** Access to a process's own bindings. */
public interface ProcessBindingsAccess {
  /** Counts one more history event published for the process. */
  void incrementEventCount();
}
