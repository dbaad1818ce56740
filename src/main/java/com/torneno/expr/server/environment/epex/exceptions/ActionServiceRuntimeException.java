package com.torneno.expr.server.environment.epex.exceptions;

/** An action of a process failed. */
public class ActionServiceRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Keeps the action's own failure as the cause.
   */
  public ActionServiceRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
