package com.torneno.expr.server.environment.epex.exceptions;

/** A control signal could not be written, read or removed. */
public class SignalStoreRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Keeps the failure of the signal store as the cause.
   */
  public SignalStoreRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
