/*
 * Runtime error about a scalable target, built from a message alone or a message plus underlying
 * cause.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessScalableTargetRuntimeException extends AutoscaledProcessRuntimeException {

  public AutoscaledProcessScalableTargetRuntimeException(String msg) {
    super(msg);
  }

  public AutoscaledProcessScalableTargetRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
