package com.torneno.expr.server.environment.epex.exceptions;

/** A system process (cleanup, timer) failed. */
public class SystemAutoscaledProcessRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Keeps the failure of the system process as the cause.
   */
  public SystemAutoscaledProcessRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
