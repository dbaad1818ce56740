package com.torneno.expr.server.environment.epex.exceptions;

/** A process has no valid user to run as. */
public class AutoscaledProcessInvalidUserRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Has no cause, so the message alone says why no user could be used.
   */
  public AutoscaledProcessInvalidUserRuntimeException(String msg) {
    super(msg);
  }
}
