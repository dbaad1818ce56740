package com.torneno.suiteapi.process.exceptions;

/** No process instance has the id given. */
public class InvalidProcessException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it.
   */
  public InvalidProcessException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public InvalidProcessException(String message, Throwable cause) {
    super(message, cause);
  }
}
