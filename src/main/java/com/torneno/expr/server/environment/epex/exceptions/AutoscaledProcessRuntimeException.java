package com.torneno.expr.server.environment.epex.exceptions;

import com.torneno.autoscale.api.process.exceptions.AutoscaledProcessException;

/** The base of the unchecked exceptions that EPEx raises while running or storing a process. */
public class AutoscaledProcessRuntimeException extends AutoscaledProcessException {
  /**
   * ActorReferenceException and ActorRequestEvaluableInitializationException do not extend this
   * class, so catching it misses them.
   */
  public AutoscaledProcessRuntimeException(String msg) {
    super(msg);
  }

  public AutoscaledProcessRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
