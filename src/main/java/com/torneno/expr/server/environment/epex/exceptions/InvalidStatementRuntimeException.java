package com.torneno.expr.server.environment.epex.exceptions;

/** A statement of an actor gave what an actor cannot do; the statement's number (based at 1) is kept. */
public class InvalidStatementRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Based at 1, and kept as given with no check of its range.
   */
  private final int statementNumber;

  public InvalidStatementRuntimeException(String msg, int statementNumber) {
    super(msg);
    this.statementNumber = statementNumber;
  }

  /**
   * Keeps the failure met while running the statement as the cause.
   */
  public InvalidStatementRuntimeException(String msg, int statementNumber, Throwable cause) {
    super(msg, cause);
    this.statementNumber = statementNumber;
  }

  /** The number of the statement, based at 1. */
  public int getStatementNumber() {
    return statementNumber;
  }
}
