package com.torneno.suiteapi.process.exceptions;

/** No node (activity) instance has the id given. */
public class InvalidActivityException extends RuntimeException {
  /**
   * Unchecked, so it need not be declared where it is thrown.
   */
  public InvalidActivityException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public InvalidActivityException(String message, Throwable cause) {
    super(message, cause);
  }
}
