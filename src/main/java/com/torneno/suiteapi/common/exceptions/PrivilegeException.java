package com.torneno.suiteapi.common.exceptions;

/** Thrown when the current user lacks the privileges for a request. */
public class PrivilegeException extends AppianException {
  /**
   * Carries only a message; callers catch it by type to tell it from other failures.
   */
  private static final long serialVersionUID = 1L;

  public PrivilegeException(String message) {
    super(message);
  }
}
