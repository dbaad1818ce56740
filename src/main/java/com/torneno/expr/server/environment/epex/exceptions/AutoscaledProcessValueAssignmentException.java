package com.torneno.expr.server.environment.epex.exceptions;

/** A value cannot be assigned as a statement asks. */
public class AutoscaledProcessValueAssignmentException extends AutoscaledProcessRuntimeException {
  /**
   * Has no cause, so the message alone must say which assignment failed.
   */
  public AutoscaledProcessValueAssignmentException(String msg) {
    super(msg);
  }
}
