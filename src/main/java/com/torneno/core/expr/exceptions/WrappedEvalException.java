package com.torneno.core.expr.exceptions;

/** An evaluation failed; wraps what it raised, with the failing step in the message. */
public class WrappedEvalException extends RuntimeException {
  /**
   * Unchecked, so it can leave methods that declare only ScriptException.
   */
  public WrappedEvalException(String message) {
    super(message);
  }

  public WrappedEvalException(String message, Throwable cause) {
    super(message, cause);
  }
}
