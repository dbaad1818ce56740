package com.torneno.core.expr.exceptions;

/** A checked error of an expression's parsing or evaluation. */
public class ScriptException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Checked, so every caller of eval must handle or declare it, unlike the runtime exceptions
   * beside it.
   */
  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}
