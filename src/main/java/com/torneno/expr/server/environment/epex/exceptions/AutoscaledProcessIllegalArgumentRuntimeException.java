/*
 * Unchecked, as a subclass of the EPEx runtime base; the second constructor keeps the underlying
 * failure as the cause.
 */
package com.torneno.expr.server.environment.epex.exceptions;

/** An argument that EPEx cannot work with. */
public class AutoscaledProcessIllegalArgumentRuntimeException extends AutoscaledProcessRuntimeException {
  public AutoscaledProcessIllegalArgumentRuntimeException(String msg) {
    super(msg);
  }

  public AutoscaledProcessIllegalArgumentRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
