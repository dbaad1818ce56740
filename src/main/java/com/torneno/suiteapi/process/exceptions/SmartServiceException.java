package com.torneno.suiteapi.process.exceptions;

import java.util.Locale;

/** A failure of a smart service (an action), with the alert message it shows. */
public class SmartServiceException extends RuntimeException {
  public SmartServiceException(String message) {
    super(message);
  }

  public SmartServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The locale is ignored: the alert is the exception's message in every locale.
   */
  public String getAlertMessage(Locale locale) {
    return getMessage();
  }
}
