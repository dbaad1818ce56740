package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

/** The keys a write stored (none when the write was left to another store) and the bytes written. */
public record MutateResponse(DataProtocolKey[] keys, long bytes) {
  public static MutateResponse forWrite(DataProtocolKey key, long bytes) {
    return new MutateResponse(new DataProtocolKey[] {key}, bytes);
  }

  /** A write that stored nothing. */
  public static MutateResponse empty() {
    return new MutateResponse(new DataProtocolKey[0], 0L);
  }
}
