package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;

/** An operation that EPEx does not support. */
public class NotImplementedRuntimeException extends AutoscaledProcessRuntimeException {
  /**
   * Carries only a message; no cause is kept.
   */
  public NotImplementedRuntimeException(String message) {
    super(message);
  }
}
