/*
 * Autoscaled-process runtime error about a driver pointer value; the caller supplies the message.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessDriverPointerValueException extends AutoscaledProcessRuntimeException {
  public AutoscaledProcessDriverPointerValueException(String msg) {
    super(msg);
  }
}
