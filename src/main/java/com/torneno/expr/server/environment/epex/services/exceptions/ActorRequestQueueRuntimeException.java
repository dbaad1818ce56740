package com.torneno.expr.server.environment.epex.services.exceptions;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;

/** A request that an actor request queue cannot take. */
public class ActorRequestQueueRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Carries only a message; no cause is kept.
   */
  public ActorRequestQueueRuntimeException(String message) {
    super(message);
  }
}
