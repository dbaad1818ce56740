package com.torneno.autoscale.api.process.exceptions;

/** The base of the checked exceptions that an autoscaled (EPEx) process raises. */
public class AutoscaledProcessException extends Exception {
  public AutoscaledProcessException(String msg) {
    super(msg);
  }
}
