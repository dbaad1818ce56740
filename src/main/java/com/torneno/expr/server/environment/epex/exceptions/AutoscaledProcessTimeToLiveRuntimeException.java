/*
 * Time-to-live failure, either wrapping a cause with a message or using the fixed form below.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessTimeToLiveRuntimeException extends AutoscaledProcessRuntimeException {

  public AutoscaledProcessTimeToLiveRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Used when no expiration timestamp exists.
   */
  public AutoscaledProcessTimeToLiveRuntimeException() {
    super("Could not set time to live with no reference to expiration timestamp");
  }

}
