/*
 * Reports an actor, named by its runtime UUID, whose size exceeds a byte limit; the message states
 * both numbers.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class ActorRequestSizeException extends ActorReferenceException {
  public ActorRequestSizeException(String actorRuntimeUuid, long size, long sizeLimit) {
    super("Actor with runtime UUID [%s] has size %s which exceeds the limit of %s bytes"
            .formatted(actorRuntimeUuid, size, sizeLimit), null);
  }
}
