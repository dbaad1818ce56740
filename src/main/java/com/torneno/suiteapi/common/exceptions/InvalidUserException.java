package com.torneno.suiteapi.common.exceptions;

/** Thrown when a user does not exist. */
public class InvalidUserException extends AppianException {
  /**
   * Carries only a message, so the cause of the failed lookup is not kept.
   */
  private static final long serialVersionUID = 1L;

  public InvalidUserException(String message) {
    super(message);
  }
}
