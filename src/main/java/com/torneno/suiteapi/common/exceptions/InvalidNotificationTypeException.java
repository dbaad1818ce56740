package com.torneno.suiteapi.common.exceptions;

/** Thrown when a notification's application and type name no notification type. */
public class InvalidNotificationTypeException extends AppianException {
  /**
   * Message only: no cause is kept with this exception.
   */
  private static final long serialVersionUID = 1L;

  public InvalidNotificationTypeException(String message) {
    super(message);
  }
}
