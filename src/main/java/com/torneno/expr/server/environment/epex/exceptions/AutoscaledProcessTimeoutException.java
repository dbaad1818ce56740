package com.torneno.expr.server.environment.epex.exceptions;

/** An actor ran, or waited to run, longer than its timeout. */
public class AutoscaledProcessTimeoutException extends AutoscaledProcessRuntimeException {
  /**
   * Carries only a message, with no underlying failure attached.
   */
  public AutoscaledProcessTimeoutException(String msg) {
    super(msg);
  }
}
