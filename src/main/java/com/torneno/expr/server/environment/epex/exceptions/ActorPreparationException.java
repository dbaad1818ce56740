package com.torneno.expr.server.environment.epex.exceptions;

/** An actor request could not be prepared to run. */
public class ActorPreparationException extends AutoscaledProcessRuntimeException {
  /**
   * The cause is the failure met while preparing the request.
   */
  public ActorPreparationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
