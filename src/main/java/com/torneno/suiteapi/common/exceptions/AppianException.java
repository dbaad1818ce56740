package com.torneno.suiteapi.common.exceptions;

/** A checked error that the product's services report. */
public class AppianException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Checked, so callers must catch or declare it. It carries only a message.
   */
  public AppianException(String message) {
    super(message);
  }
}
