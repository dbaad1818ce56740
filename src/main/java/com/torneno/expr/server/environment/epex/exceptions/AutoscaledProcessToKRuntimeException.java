package com.torneno.expr.server.environment.epex.exceptions;

/** A process of the process engine could not be started or continued from EPEx. */
public class AutoscaledProcessToKRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * The cause is the failure of the process engine's call.
   */
  public AutoscaledProcessToKRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
