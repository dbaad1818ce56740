package com.torneno.autoscale.api.process.exceptions;

import java.sql.Timestamp;

/** The base of the exceptions that an autoscaled (EPEx) process raises, with when it occurred. */
public class AutoscaledProcessException extends RuntimeException {
  /**
   * Set when the exception is constructed, not when it is thrown or caught, from the wall clock in
   * milliseconds.
   */
  private final Timestamp occurredTimestamp = new Timestamp(System.currentTimeMillis());

  public AutoscaledProcessException(String msg) {
    super(msg);
  }

  public AutoscaledProcessException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /** When the exception was raised. */
  public Timestamp getOccurredTimestamp() {
    return occurredTimestamp;
  }
}
