package com.torneno.expr.server.environment.epex.exceptions;

/** A statement of an actor gave a reaction, which an actor cannot keep. */
public class AutoscaledProcessInvalidReactionException extends InvalidStatementRuntimeException {
  /**
   * The statement number is based at 1, as in the parent.
   */
  public AutoscaledProcessInvalidReactionException(String msg, int statementNumber) {
    super(msg, statementNumber);
  }
}
