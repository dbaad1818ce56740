package com.torneno.suiteapi.common.exceptions;

/** No version of the object matches the one asked for. */
public class InvalidVersionException extends Exception {
  /**
   * Checked: callers must catch or declare it. The message is its only detail.
   */
  public InvalidVersionException(String message) {
    super(message);
  }
}
