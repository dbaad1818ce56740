package com.torneno.expr.server.environment.epex.services;

/** Makes the actor processor of a worker. */
@FunctionalInterface
public interface ActorProcessorFactory {
  /**
   * Called for each worker, so each worker gets its own processor.
   */
  ActorProcessor create();
}
