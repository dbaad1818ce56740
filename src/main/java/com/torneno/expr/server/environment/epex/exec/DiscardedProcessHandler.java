package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.binding.EPExBindings;

/** Decides whether the process of a prepared actor was stopped, so that the actor must not run. */
public interface DiscardedProcessHandler {
  /**
   * CONTINUED lets the actor run. Either discarded state stops it.
   */
  DiscardedProcessResult evaluate(PreparedActor preparedActor, EPExBindings bindings);
}
