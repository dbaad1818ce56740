package com.torneno.suiteapi.type.exceptions;

/** Thrown when a value has no type of the Expression API. */
public class InvalidTypeException extends Exception {
  /**
   * A checked exception. The fixed serialVersionUID keeps serialized instances readable.
   */
  private static final long serialVersionUID = 1L;

  public InvalidTypeException(String message) {
    super(message);
  }
}
