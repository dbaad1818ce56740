package com.torneno.expr.server.environment.epex.exceptions;

/** A state that EPEx did not expect to find. */
public class AutoscaledProcessIllegalStateRuntimeException extends AutoscaledProcessRuntimeException {
  public AutoscaledProcessIllegalStateRuntimeException(String msg) {
    super(msg);
  }

  /**
   * Keeps the failure that revealed the unexpected state as the cause.
   */
  public AutoscaledProcessIllegalStateRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
