package com.torneno.expr.server.environment.epex.exceptions;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

/** An actor that could not be stored or fetched through its reference (a data pointer). */
public class ActorReferenceException extends RuntimeException {
  /**
   * Null when the key is not known; key() gives the same value wrapped.
   */
  private final DataProtocolKey key;

  /**
   * For failures with no known key: getKey() then returns null and key() is empty.
   */
  public ActorReferenceException(String msg, Throwable cause) {
    this(msg, null, cause);
  }

  public ActorReferenceException(String msg, DataProtocolKey key, Throwable cause) {
    super(msg, cause);
    this.key = key;
  }

  /** The key the reference points at, or null when it is not known. */
  public DataProtocolKey getKey() {
    return key;
  }

  public java.util.Optional<DataProtocolKey> key() {
    return java.util.Optional.ofNullable(key);
  }
}
