package com.torneno.core.expr.portable.dataprotocol;

/** A data protocol key that cannot be used as it is. */
public class DataProtocolRuntimeException extends RuntimeException {
  /**
   * Unchecked, so callers of the key checks need no throws clause.
   */
  public DataProtocolRuntimeException(String msg) {
    super(msg);
  }
}
