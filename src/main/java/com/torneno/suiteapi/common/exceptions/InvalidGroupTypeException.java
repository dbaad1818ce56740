package com.torneno.suiteapi.common.exceptions;

/** Thrown when a group type does not exist. */
public class InvalidGroupTypeException extends AppianException {
  /**
   * Carries only a message; this class offers no constructor that takes a cause.
   */
  private static final long serialVersionUID = 1L;

  public InvalidGroupTypeException(String message) {
    super(message);
  }
}
