package com.torneno.suiteapi.common.exceptions;

/** Thrown when a group does not exist. */
public class InvalidGroupException extends AppianException {
  /**
   * The fixed serialVersionUID keeps serialized instances readable across compatible changes to
   * the class.
   */
  private static final long serialVersionUID = 1L;

  public InvalidGroupException(String message) {
    super(message);
  }
}
