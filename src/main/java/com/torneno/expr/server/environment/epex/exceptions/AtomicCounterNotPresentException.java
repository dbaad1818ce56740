/*
 * Scope-store error for an absent atomic counter; the caller supplies the message.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AtomicCounterNotPresentException extends ScopeStoreRuntimeException {

  public AtomicCounterNotPresentException(String msg) {
    super(msg);
  }
}
