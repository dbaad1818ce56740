package com.torneno.expr.server.environment.epex.exceptions;

/** A process went past one of EPEx's limits (subprocess depth, node executions, bulk actions). */
public class AutoscaledProcessGuardrailRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Has no cause, so the message alone tells which limit was passed.
   */
  public AutoscaledProcessGuardrailRuntimeException(String msg) {
    super(msg);
  }
}
