package com.torneno.core.expr.exceptions;

/** A function's evaluation failed on an error of what it called. */
public class FunctionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public FunctionException(Throwable cause) {
    // The cause must not be null: its message is read here.
    super(cause.getMessage(), cause);
  }
}
