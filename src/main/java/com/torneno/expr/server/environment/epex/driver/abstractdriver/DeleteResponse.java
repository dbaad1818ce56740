package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

/**
 * A delete's bytes (of the keys it removed, and of those it left unprocessed), the keys it removed,
 * and the keys it left for another store to remove.
 */
public record DeleteResponse(long bytes, long unprocessedBytes, DataProtocolKey[] keys, DataProtocolKey[] unprocessedKeys) {
  public static DeleteResponse forDelete(Collection<DataProtocolKey> deleted) {
    return forDelete(deleted.toArray(new DataProtocolKey[0]), new DataProtocolKey[0]);
  }

  public static DeleteResponse forDelete(Collection<DataProtocolKey> deleted, Collection<DataProtocolKey> unprocessed) {
    return forDelete(deleted.toArray(new DataProtocolKey[0]), unprocessed.toArray(new DataProtocolKey[0]));
  }

  /**
   * Null arrays become empty arrays, so callers can read lengths without null checks. Byte totals
   * are measured from the key strings, not from stored values.
   */
  public static DeleteResponse forDelete(DataProtocolKey[] deleted, DataProtocolKey[] unprocessed) {
    DataProtocolKey[] keys = deleted == null ? new DataProtocolKey[0] : deleted;
    DataProtocolKey[] left = unprocessed == null ? new DataProtocolKey[0] : unprocessed;
    return new DeleteResponse(bytesOf(keys), bytesOf(left), keys, left);
  }

  private static long bytesOf(DataProtocolKey[] keys) {
    return Arrays.stream(keys).mapToLong(k -> AbstractDataProtocol.getNumBytes(k.getKeyAsString())).sum();
  }

  /** This response's deleted keys and the other one's, with this one's unprocessed keys dropped. */
  public DeleteResponse mergeWithoutUnprocessed(DeleteResponse other) {
    // Only this response's deleted keys are kept from it; its unprocessed keys and bytes are
    // dropped, on the assumption that other handled them. Only other's unprocessed keys carry
    // over.
    DataProtocolKey[] merged = Stream.concat(Arrays.stream(keys), Arrays.stream(other.keys)).toArray(DataProtocolKey[]::new);
    return new DeleteResponse(bytes + other.bytes, other.unprocessedBytes, merged, other.unprocessedKeys);
  }
}
