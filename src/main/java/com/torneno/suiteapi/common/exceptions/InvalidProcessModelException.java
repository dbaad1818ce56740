package com.torneno.suiteapi.common.exceptions;

/** Thrown when a process model does not exist. */
public class InvalidProcessModelException extends AppianException {
  /**
   * The fixed version id keeps serialized forms readable as the class changes.
   */
  private static final long serialVersionUID = 1L;

  public InvalidProcessModelException(String message) {
    super(message);
  }
}
