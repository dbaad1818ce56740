package com.torneno.expr.server.environment.epex.logging;

/** The side effect log's partitions to check are all paused: nothing can be polled until they resume. */
public class PausedSideEffectLogException extends RuntimeException {
  /**
   * Carries no partition because it covers all the paused partitions together.
   */
  public PausedSideEffectLogException() {
    super("The side effect log partitions to check are paused");
  }
}
