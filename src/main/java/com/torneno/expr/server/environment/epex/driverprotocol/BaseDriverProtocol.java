package com.torneno.expr.server.environment.epex.driverprotocol;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;

/** What every store of process data does: keyed values read, written, expired and deleted. */
public interface BaseDriverProtocol {
  /** The value stored under the key, or an empty box when nothing is stored there. */
  <T> Box<T> select(DataProtocolKey key, Type<T> type);

  <T> void upsert(DataProtocolKey key, Type<T> type, T value);

  <T> void upsertWithExpiration(DataProtocolKey key, Type<T> type, T value, DeleteConfig deleteConfig);

  /**
   * Deletes the keys, either at once or after the time given by the config.
   */
  DeleteResponse deleteKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig);

  /**
   * Identifies which kind of store this driver is.
   */
  DriverType getDriverType();

  /** The largest value, in bytes, that the store accepts under the key. */
  long getValueSizeLimitBytes(DataProtocolKey key);
}
