/*
 * Database configuration error, classed as an illegal-argument runtime exception, with an optional
 * cause alongside the message.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessErrorDatabaseConfigurationException extends AutoscaledProcessIllegalArgumentRuntimeException {

  public AutoscaledProcessErrorDatabaseConfigurationException(String msg) { super(msg);}
  public AutoscaledProcessErrorDatabaseConfigurationException(String msg, Throwable cause) {super(msg, cause);}
}
