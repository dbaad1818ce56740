package com.torneno.exceptions;

/** The user may not do what was asked. */
public class InsufficientPrivilegesException extends RuntimeException {
  /**
   * Unchecked, so it passes through methods that declare no exceptions.
   */
  public InsufficientPrivilegesException(String message) {
    super(message);
  }

  public InsufficientPrivilegesException(String message, Throwable cause) {
    super(message, cause);
  }
}
