package com.torneno.expr.server.environment.epex.exceptions;

/** An actor definition is not well formed. */
public class ActorDefinitionRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Takes no cause, so the message alone must say what is malformed.
   */
  public ActorDefinitionRuntimeException(String msg) {
    super(msg);
  }
}
