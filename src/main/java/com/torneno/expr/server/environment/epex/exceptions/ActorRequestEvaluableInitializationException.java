package com.torneno.expr.server.environment.epex.exceptions;

/** An actor request that could not be built from what a queue held. */
public class ActorRequestEvaluableInitializationException extends Exception {
  /**
   * Checked, unlike the other exceptions here, so callers that build requests from a queue must
   * handle it.
   */
  public ActorRequestEvaluableInitializationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
