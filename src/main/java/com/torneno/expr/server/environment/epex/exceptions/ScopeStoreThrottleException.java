/*
 * Scope-store throttling error.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class ScopeStoreThrottleException extends ScopeStoreRuntimeException {
  /**
   * Private, so outside code must give a message and cause.
   */
  private ScopeStoreThrottleException() { }

  public ScopeStoreThrottleException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
