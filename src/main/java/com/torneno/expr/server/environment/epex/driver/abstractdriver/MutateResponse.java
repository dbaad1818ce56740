package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

/** The bytes a write stored and the keys it stored them under (none when the write was left to another store). */
public record MutateResponse(long bytes, DataProtocolKey... keys) {
  /**
   * Always exactly one key; an empty keys array is what signals that the write was left to another
   * store.
   */
  public static MutateResponse forWrite(DataProtocolKey key, long bytes) {
    return new MutateResponse(bytes, key);
  }
}
