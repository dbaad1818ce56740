package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

/** The keys a delete removed, those it left for another store to remove, and the bytes it counted. */
public record DeleteResponse(DataProtocolKey[] keys, DataProtocolKey[] unprocessedKeys, long bytes) {
  public static DeleteResponse forDelete(Collection<DataProtocolKey> deleted) {
    return forDelete(deleted.toArray(new DataProtocolKey[0]), new DataProtocolKey[0]);
  }

  public static DeleteResponse forDelete(DataProtocolKey[] deleted, DataProtocolKey[] unprocessed) {
    DataProtocolKey[] keys = deleted == null ? new DataProtocolKey[0] : deleted;
    long bytes = Arrays.stream(keys).mapToLong(k -> AbstractDataProtocol.getNumBytes(k.getKeyAsString())).sum();
    return new DeleteResponse(keys, unprocessed == null ? new DataProtocolKey[0] : unprocessed, bytes);
  }

  /** This response and the other one's deleted keys, with this one's unprocessed keys dropped. */
  public DeleteResponse mergeWithoutUnprocessed(DeleteResponse other) {
    DataProtocolKey[] merged = Stream.concat(Arrays.stream(keys), Arrays.stream(other.keys)).toArray(DataProtocolKey[]::new);
    return new DeleteResponse(merged, other.unprocessedKeys, bytes + other.bytes);
  }
}
