package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.metrics.TransactionalDriverMetricsCollector;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A cache for driver operations, grouped by scope and bucketed by commit stage. Values missing from the cache can
 * be loaded from the driver on demand.
 */
final class DriverOperationCache {
  private static final Logger LOG = Logger.getLogger(DriverOperationCache.class);
  /**
   * Maps scope to commit stage to key to operation. Scopes, and keys within a stage, keep
   * first-insertion order.
   */
  private final LinkedHashMap<String, RelatedBindingsMap> cacheMap;
  private final TransactionalDriverMetricsCollector metricsCollector;
  private final Driver driver;

  DriverOperationCache(Driver driver, TransactionalDriverMetricsCollector metricsCollector) {
    this.driver = Objects.requireNonNull(driver);
    this.metricsCollector = Objects.requireNonNull(metricsCollector);
    this.cacheMap = new LinkedHashMap<>();
  }

  /**
   * Gets all operations in the specified scope
   *
   * @param scope scope
   * @return The operations in the specified scope, or empty if no operations are in the given scope
   */
  Optional<RelatedBindingsMap> getOperationsInScope(String scope) {
    return Optional.ofNullable(cacheMap.get(scope));
  }

  Set<Map.Entry<String, RelatedBindingsMap>> getAllOperations() {
    return cacheMap.entrySet();
  }

  /**
   * Gets a single operation from a key. This can optionally query the driver for the value, in the event that it is not cached.
   *
   * @param key                The key to get.
   * @param declaredType       Declared type for key, required for driver to parse a select operation; null loads an atomic counter.
   * @param queryDriverOnMiss  If true, query the driver if not present in the cache
   * @return  The operation, or null if it could not be found
   */
  DriverOperation getOperation(DataProtocolKey key, Type<?> declaredType, boolean queryDriverOnMiss) {
    // A missing scope is only logged. A null or empty scope still gets its own bucket.
    if (key.getScope() == null || key.getScope().isEmpty()) {
      LOG.warn("Key did not have scope: " + key);
    }
    // Even a plain miss creates empty scope and stage maps as a side effect.
    DriverOperation operation = getRelatedBindingsCache(key).get(key);
    if (operation == null && queryDriverOnMiss) {
      // The loaded operation is cached even when the driver had no value. It is cached as a SELECT
      // with a null value, so later reads of that key do not query the driver again.
      operation = getValueFromDriver(key, declaredType);
    }
    return operation;
  }

  /**
   * Puts a single operation into the cache
   *
   * @param key       The key to put
   * @param operation The operation to put into the cache
   */
  void putOperation(DataProtocolKey key, DriverOperation operation) {
    LinkedHashMap<DataProtocolKey, DriverOperation> relatedBindingsCache = getRelatedBindingsCache(key);
    // Removing before putting moves the key to the end of insertion order; a plain put would keep
    // its old position. It also captures the old operation so its weight can be subtracted.
    DriverOperation oldDriverOperation = relatedBindingsCache.remove(key);
    relatedBindingsCache.put(key, operation);
    updateCacheMemoryWeight(operation, oldDriverOperation);
  }

  private LinkedHashMap<DataProtocolKey, DriverOperation> getRelatedBindingsCache(DataProtocolKey key) {
    return cacheMap.computeIfAbsent(key.getScope(), k -> new RelatedBindingsMap())
        .computeIfAbsent(DriverCommitStage.getDriverCommitStage(key), k -> new LinkedHashMap<>());
  }

  private DefaultDriverOperation<?> getValueFromDriver(DataProtocolKey key, Type<?> declaredType) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Getting key [" + key + "] from driver");
    }
    DefaultDriverOperation<?> operation = new DriverValueLoader(key, driver, declaredType).call();
    // The operation is marked resolved because it was just read from the driver.
    operation.markAsResolved();
    putOperation(key, operation);
    return operation;
  }

  void clear() {
    this.cacheMap.clear();
    // The weight is reset to zero outright rather than decremented entry by entry.
    this.metricsCollector.setCacheWeight(0L);
  }

  /** Returns the number of objects in the cache */
  long size() {
    // This counts operations across all scopes and stages, not scopes.
    return cacheMap.values().stream()
        .flatMap(enumMap -> enumMap.values().stream())
        .map(HashMap::size)
        .mapToInt(Integer::intValue)
        .sum();
  }

  LinkedHashMap<String, RelatedBindingsMap> cacheMap() {
    return cacheMap;
  }

  /**
   * The net change is the difference between the two weights. For example, replacing a 40-byte
   * entry with a 100-byte one adds 100 and subtracts 40, a net +60.
   */
  private void updateCacheMemoryWeight(DriverOperation<?> newValue, DriverOperation<?> oldValue) {
    long newValueMemoryWeight = newValue.getMemoryWeight();
    metricsCollector.incrementCacheWeight(newValueMemoryWeight);
    if (oldValue != null) {
      long oldValueMemoryWeight = oldValue.getMemoryWeight();
      metricsCollector.decrementCacheWeight(oldValueMemoryWeight);
    }
  }
  /**
   * One key map per commit stage, iterated in enum declaration order.
   */
  static final class RelatedBindingsMap extends EnumMap<DriverCommitStage, LinkedHashMap<DataProtocolKey, DriverOperation>> {
    public RelatedBindingsMap() {
      super(DriverCommitStage.class);
    }
  }
}
