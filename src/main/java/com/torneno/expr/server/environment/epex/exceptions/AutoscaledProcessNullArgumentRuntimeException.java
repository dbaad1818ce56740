package com.torneno.expr.server.environment.epex.exceptions;

/** A required argument that was null; the message names it. */
public class AutoscaledProcessNullArgumentRuntimeException extends AutoscaledProcessIllegalArgumentRuntimeException {
  /**
   * A subtype of the illegal argument exception, so handlers of that one catch this too.
   */
  public AutoscaledProcessNullArgumentRuntimeException(String msg) {
    super(msg);
  }
}
