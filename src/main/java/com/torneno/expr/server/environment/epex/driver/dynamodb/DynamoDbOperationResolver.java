/*
 * Groups property upserts made during one resolve pass so that each group is written to the driver
 * as a single MAP value instead of one write per key. Native PP and PM keys are grouped by scope,
 * and native TP keys by inner scope; all other keys go straight to the driver.
 * handlePreResolveActions empties the four buffers, the upsert and index handlers fill them, and
 * handlePostResolveActions writes each group and then runs the buffered index operations.
 * Pre-resolve must run before the handlers, or groups left over from an earlier pass would be
 * written again.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriverOperationResolver;
import com.torneno.expr.server.environment.epex.driver.inmemory.DefaultDriverOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverDeleteOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.IndexDriverOperation;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamoDbOperationResolver extends AbstractDriverOperationResolver {

  /**
   * Maps each grouping scope to its property name → value map; the LinkedHashMap keeps scopes in
   * first-seen order, so the flush writes groups in the order they were first upserted.
   */
  final LinkedHashMap<String, Map<String, Value>> propertyMap = new LinkedHashMap<>();
  /**
   * Holds the first key seen in each scope, which becomes the key the whole map is written under;
   * for keys A then B in scope s, the map is stored under A.
   */
  final Map<String, DataProtocolKey> propertyKeys = new HashMap<>();
  final Map<DataProtocolKey, IndexDriverOperation> indexOperations = new HashMap<>();
  /**
   * Expiration per scope; only the first expiring upsert in a scope sets it, and it then applies
   * to the entire grouped map.
   */
  final Map<String, DeleteConfig> expirations = new HashMap<>();

  public DynamoDbOperationResolver(Driver driver) {
    super(driver);
  }

  @Override
  protected void handlePreResolveActions() {
    propertyKeys.clear();
    propertyMap.clear();
    expirations.clear();
    indexOperations.clear();
  }

  @Override
  protected <T> void handleNonAtomicUpsert(final DataProtocolKey key, final DefaultDriverOperation<T> operation) {
    final Domain keyDomain = key.getId().getDomain();
    T value = operation.getValue(operation.getType()).open();
    String scope;

    // Both grouped branches require a native key, so a non-native PP key takes the direct driver
    // path below.
    final boolean isNative = AbstractDriver.isNativeType(key);

    if (isNative && (keyDomain.equals(Domain.PP) || keyDomain.equals(Domain.PM))) {
      // Store the key without its actual scope since PP and PM are bundled together as one property
      scope = key.getScope();
    } else if (isNative && keyDomain.equals(Domain.TP)) {
      // Switch the scope to the innerScope for TPs so they aren't grouped together
      scope = key.getInnerScope();
    } else {
      // Defer to default handling for other domains
      driver.upsert(key, operation.getType(), value);
      return;
    }
    // Fails the pass rather than grouping under a null map key, for example a TP key with no inner
    // scope.
    EPExPreconditions.checkState(scope != null, "Cannot store %s key with null scope", key);

    Value<T> propertyValue = operation.getType().valueOf(value);
    String propertyName = key.getId().getKey();

    // Within one scope a later upsert of the same property name replaces the earlier value, so
    // only the last write reaches the driver.
    Map<String, Value> propertyValueMap = propertyMap.computeIfAbsent(scope, k -> Maps.newHashMap());
    propertyValueMap.put(propertyName, propertyValue);
    propertyKeys.putIfAbsent(scope, key);
  }

  @Override
  protected <T> void handleNonAtomicUpsertWithExpiration(final DataProtocolKey key, final DriverDeleteOperation<T> deleteDriverOperation) {
    final Domain keyDomain = key.getId().getDomain();
    T value = deleteDriverOperation.getCachedValue(deleteDriverOperation.getType()).open();

    String scope;
    final boolean isNative = AbstractDriver.isNativeType(key);

    if (isNative && (keyDomain.equals(Domain.PP) || keyDomain.equals(Domain.PM))) {
      // Store the key without its actual scope since PP and PM are bundled together as one property
      scope = key.getScope();
    } else if (isNative && keyDomain.equals(Domain.TP)) {
      // Switch the scope to the innerScope for TPs so they aren't grouped together
      scope = key.getInnerScope();
    } else {
      // Defer to default handling for other domains
      driver.upsertWithExpiration(key, deleteDriverOperation.getType(), value, deleteDriverOperation.getDeleteConfig());
      return;
    }
    EPExPreconditions.checkState(scope != null, "Cannot store %s key with null scope", key);

    Value<T> propertyValue = deleteDriverOperation.getType().valueOf(value);
    String propertyName = key.getId().getKey();

    Map<String, Value> propertyValueMap = propertyMap.computeIfAbsent(scope, k -> Maps.newHashMap());
    propertyValueMap.put(propertyName, propertyValue);
    propertyKeys.putIfAbsent(scope, key);
    // If a scope first gets plain upserts and later an expiring one, the expiration is still
    // recorded here and applied to the whole map at flush.
    expirations.putIfAbsent(scope, deleteDriverOperation.getDeleteConfig());
  }

  @Override
  protected void handleIndex(final DataProtocolKey key, final IndexDriverOperation indexDriverOperation) {
    // A later index operation for the same key replaces the earlier one, so each key is indexed at
    // most once per pass.
    indexOperations.put(key, indexDriverOperation);
  }

  @Override
  protected void handlePostResolveActions() {
    // One driver write per scope: scopes with a recorded expiration use upsertWithExpiration, all
    // others a plain upsert.
    propertyMap.forEach((scope, valueMap) -> {
      final DataProtocolKey propertyKey = propertyKeys.get(scope);
      final ImmutableDictionary bindingsMap = ImmutableDictionary.of(valueMap);

      final DeleteConfig expiration = expirations.get(scope);
      if (expiration != null) {
        driver.upsertWithExpiration(propertyKey, Type.MAP, bindingsMap, expiration);
      } else {
        driver.upsert(propertyKey, Type.MAP, bindingsMap);
      }
    });

    // Handle indexes after puts and upserts have been flushed
    indexOperations.forEach((key, indexOperation) -> driver.indexProcessProperties(key, indexOperation.getIndexKey()));

  }
}
