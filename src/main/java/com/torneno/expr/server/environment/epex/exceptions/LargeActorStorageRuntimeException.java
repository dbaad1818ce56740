package com.torneno.expr.server.environment.epex.exceptions;

/** The store of large actors could not be reached. */
public class LargeActorStorageRuntimeException extends ScopeStoreRuntimeException {
  /**
   * Keeps the store's failure as the cause.
   */
  public LargeActorStorageRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
