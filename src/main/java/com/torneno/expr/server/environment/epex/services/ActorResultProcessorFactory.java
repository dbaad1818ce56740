package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exec.ActorResultProcessor;
import com.torneno.expr.server.environment.epex.exec.DiscardedProcessHandler;

/** Makes the processor of an actor's result on the driver access of its process. */
@FunctionalInterface
public interface ActorResultProcessorFactory {
  /**
   * Called with the driver access of the actor's process; discarded processes go to the handler
   * given.
   */
  ActorResultProcessor create(DriverAccess driverAccess, DiscardedProcessHandler discardedProcessHandler);
}
