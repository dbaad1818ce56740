/*
 * Builds an exception handler bound to the given history event handler.
 */
package com.torneno.expr.server.environment.epex.exec;

@FunctionalInterface
public interface PreparedActorExceptionHandlerFactory {
  PreparedActorExceptionHandler create(PreparedActorHistoryEventHandler historyEventHandler);
}
