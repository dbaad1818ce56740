package com.torneno.expr.server.environment.epex.exceptions;

/** No actor definition of the uuid is deployed. */
public class InvalidActorDefinitionRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * For a uuid with no deployed definition; the other constructor is for a definition that exists
   * but cannot be read.
   */
  public InvalidActorDefinitionRuntimeException(String actorDefinitionUuid) {
    super("No actor definition [" + actorDefinitionUuid + "]");
  }

  /** The stored actor definition of the uuid cannot be read. */
  public InvalidActorDefinitionRuntimeException(String actorDefinitionUuid, Throwable cause) {
    super("Invalid actor definition [" + actorDefinitionUuid + "]", cause);
  }
}
