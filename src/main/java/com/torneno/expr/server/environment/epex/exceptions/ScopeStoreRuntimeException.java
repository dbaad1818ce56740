/*
 * Base scope-store runtime error, built with a default message equal to its class name, a message,
 * or message and cause.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class ScopeStoreRuntimeException extends AutoscaledProcessRuntimeException {

  public ScopeStoreRuntimeException() {
    super("ScopeStoreRuntimeException");
  }

  public ScopeStoreRuntimeException(String msg) {
    super(msg);
  }

  public ScopeStoreRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
