package com.torneno.epex.queryservice.exceptions;

/** A query of process events that failed. */
public class QueryException extends RuntimeException {
  /**
   * Unchecked, so the throws clauses of ProcessEventQueryService do not force callers to catch it.
   */
  public QueryException(String message) {
    super(message);
  }

  public QueryException(String message, Throwable cause) {
    super(message, cause);
  }
}
