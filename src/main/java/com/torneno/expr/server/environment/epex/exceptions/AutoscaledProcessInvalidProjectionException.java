package com.torneno.expr.server.environment.epex.exceptions;

/** A statement of an actor gave a projection, which an actor cannot keep. */
public class AutoscaledProcessInvalidProjectionException extends InvalidStatementRuntimeException {
  /**
   * The statement number is based at 1, as in the parent.
   */
  public AutoscaledProcessInvalidProjectionException(String msg, int statementNumber) {
    super(msg, statementNumber);
  }
}
