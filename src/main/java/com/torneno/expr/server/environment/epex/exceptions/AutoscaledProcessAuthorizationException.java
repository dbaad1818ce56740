package com.torneno.expr.server.environment.epex.exceptions;

/** A user may not do an action on a process or its model. */
public class AutoscaledProcessAuthorizationException extends AutoscaledProcessRuntimeException {
  public AutoscaledProcessAuthorizationException(String msg) {
    super(msg);
  }

  /**
   * Keeps the failure behind the denial as the cause.
   */
  public AutoscaledProcessAuthorizationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
