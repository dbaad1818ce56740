package com.torneno.suiteapi.common.exceptions;

/** Thrown when a service is asked for a role of users that it does not support. */
public class UnsupportedRoleException extends AppianException {
  /**
   * Message only. The fixed serialVersionUID lets serialized forms survive compatible class
   * changes.
   */
  private static final long serialVersionUID = 1L;

  public UnsupportedRoleException(String message) {
    super(message);
  }
}
