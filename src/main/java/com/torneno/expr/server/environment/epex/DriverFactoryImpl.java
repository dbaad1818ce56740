/*
 * Creates and caches one Driver for each pair of persistence layer name and storage domain, and
 * exposes the short storage-domain prefixes that callers pass in as domains. getDriver returns the
 * cached driver when there is one; otherwise it builds a Redis or DynamoDB driver from the layer's
 * DriverType and caches it. registerDriver stores a caller-supplied driver under the same key, and
 * later getDriver calls return that driver instead of building one.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.dynamodb.DynamoDbDriver;
import com.torneno.expr.server.environment.epex.dynamodb.DynamoDbTableUtils;
import com.torneno.expr.server.environment.epex.redis.RedisDriver;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The Driver Factory is responsible for instantiating an {@link Driver} based on
 * the configured {@link DriverType}
 */
public final class DriverFactoryImpl implements DriverFactory {

  private static final String ACTOR_STORE_PREFIX = "as";
  private static final String ACTOR_DEFINITION_PREFIX = "ad";
  private static final String PROCESS_ERROR_PREFIX = "perr";

  /**
   * Keyed by layer name, then ".", then storage domain; entries are only added or replaced, never
   * removed.
   */
  private final Map<String, Driver> drivers = new HashMap<>();

  @Override
  public String getActorStorePrefix() {
    return ACTOR_STORE_PREFIX;
  }

  public String getActorDefinitionPrefix() {
    return ACTOR_DEFINITION_PREFIX;
  }

  public String getProcessErrorPrefix() {
    return PROCESS_ERROR_PREFIX;
  }

  @Override
  public Driver getDriver(String dataPersistenceLayer, String storageDomain) throws IllegalArgumentException {
    Objects.requireNonNull(dataPersistenceLayer);
    Objects.requireNonNull(storageDomain);
    String mapKey = getMapKey(dataPersistenceLayer, storageDomain);
    // A cache hit returns before DriverType is resolved, so a driver stored by registerDriver
    // comes back without any type lookup.
    Driver driver = drivers.get(mapKey);
    if (driver != null) {
      return driver;
    }
    DriverType driverType = DriverType.fromDataPersistenceLayerName(dataPersistenceLayer);
    switch (driverType) {
      case REDIS:
        driver = new RedisDriver(storageDomain);
        break;
      case DYNAMODB:
        // Each new DynamoDB key gets its own client and credentials from DynamoDbTableUtils, while
        // repeat calls for the same key reuse the cached driver.
        driver = new DynamoDbDriver(storageDomain, DynamoDbTableUtils.createDynamoDbClient(), DynamoDbTableUtils.getCredentials());
        break;
      default:
        // Reached for any DriverType other than the two cases handled above; nothing is cached in
        // that case.
        throw new UnsupportedOperationException(
            "Data Persistence Layer type: " + dataPersistenceLayer + " is not supported.");
    }
    drivers.put(mapKey, driver);
    return driver;
  }
  
  public void registerDriver(String dataPersistenceLayer, String storageDomain, Driver driver) {
    Objects.requireNonNull(dataPersistenceLayer);
    Objects.requireNonNull(storageDomain);
    Objects.requireNonNull(driver);
    String mapKey = getMapKey(dataPersistenceLayer, storageDomain);
    // Replaces any driver already cached under this key, including one built earlier by getDriver.
    drivers.put(mapKey, driver);
  }
  
  private String getMapKey(String dataPersistenceLayer, String storageDomain) {
    // For example, layer "x" and domain "as" give the key "x.as".
    return dataPersistenceLayer + "." + storageDomain;
  }
}
