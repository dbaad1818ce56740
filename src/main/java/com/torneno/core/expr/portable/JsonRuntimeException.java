package com.torneno.core.expr.portable;

/** JSON that does not hold a value of the type it is read as. */
public class JsonRuntimeException extends IllegalArgumentException {
  /**
   * As an IllegalArgumentException, JSON that cannot be read is also caught by handlers of that.
   */
  public JsonRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
