/*
 * Loads one key's value from the driver on a cache miss and wraps it as a SELECT operation.
 * DriverOperationCache calls it, then marks the result resolved and stores it under the key. A
 * null type switches to the atomic counter path instead of a typed select. Any failure is logged
 * and rethrown as a ScopeStoreRuntimeException.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DriverOperationFailureType;
import com.torneno.expr.server.environment.epex.metrics.TransactionalDriverMetricsCollector;

import java.util.concurrent.Callable;

class DriverValueLoader implements Callable<DefaultDriverOperation> {
  private final DataProtocolKey key;
  private final Type type;
  private final Driver driver;

  public DriverValueLoader(DataProtocolKey key, Driver driver, Type type) {
    this.key = key;
    this.type = type;
    this.driver = driver;
  }

  @Override
  public DefaultDriverOperation call() {
    // The miss is counted before the load, so failed loads are still counted as misses.
    TransactionalDriverMetricsCollector.METRICS_COLLECTOR.incrementCacheMisses();
    DefaultDriverOperation driverOperation;

    try {
      // Without a type, the key holds an atomic counter
      if (type != null) {
        driverOperation = driverLoadValue(key, type);
      } else {
        driverOperation = driverLoadAtomicValue(key);
      }
    } catch (Exception e) {
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(DriverOperationFailureType.LOAD_VALUE, e);
      // Checked and unchecked driver failures alike become one runtime exception, with the
      // original exception kept as its cause.
      throw new ScopeStoreRuntimeException("Error loading driver value", e);
    }

    return driverOperation;
  }

  private DefaultDriverOperation driverLoadValue(DataProtocolKey key, Type type) {
    Box<?> driverValue = driver.select(key, type);
    // An empty box opens to null, which leaves the operation with no stored value and a memory
    // weight of zero.
    return DefaultDriverOperation.forInsertAndSelect(
            DriverOperationType.SELECT,
            type,
            driverValue.openOrElse(null),
            AnnotationList.valueOf()
    );
  }

  private DefaultDriverOperation driverLoadAtomicValue(DataProtocolKey key) {
    int driverValue = driver.getAtomicCounter(key);
    // The counter is stored with type INTEGER, no value and an empty annotation list, so
    // getAtomicCounterValue returns it.
    return DefaultDriverOperation.forAtomicCounterInsert(DriverOperationType.SELECT, driverValue);
  }
}
