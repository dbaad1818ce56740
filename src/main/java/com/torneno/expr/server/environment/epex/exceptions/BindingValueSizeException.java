/*
 * Keeps the key and both sizes as fields, so handlers can report or compare them without parsing
 * the message.
 */
package com.torneno.expr.server.environment.epex.exceptions;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

/** A value too large for the driver it was written to. */
public class BindingValueSizeException extends ScopeStoreRuntimeException {
  /**
   * Transient, so serializing the exception drops the key, and getKey then returns null.
   */
  private final transient DataProtocolKey key;
  private final long actualSizeBytes;
  private final long expectedMaxBytes;

  public BindingValueSizeException(DataProtocolKey key, long actualSizeBytes, long expectedMaxBytes) {
    super("Value of key " + key + " has size " + actualSizeBytes + " bytes, which exceeds the limit of "
        + expectedMaxBytes + " bytes");
    this.key = key;
    this.actualSizeBytes = actualSizeBytes;
    this.expectedMaxBytes = expectedMaxBytes;
  }

  public DataProtocolKey getKey() {
    return key;
  }

  public long getActualSizeBytes() {
    return actualSizeBytes;
  }

  public long getExpectedMaxBytes() {
    return expectedMaxBytes;
  }
}
