package com.torneno.expr.server.environment.epex.kafka;

/** Makes the execution manager of a worker. */
@FunctionalInterface
public interface ActorExecutionManagerFactory {
  /**
   * Gives the execution manager one worker uses for its partitions.
   */
  ActorExecutionManager create();
}
