/*
 * Creates one DynamoDB initializer per storage prefix on first request and caches it, so storage
 * domains sharing a prefix share the initializer built for whichever domain asked first. Building
 * one reads the DynamoDB configuration and pads the table name. When the local flag in the EPEx
 * configuration is on, it uses a local client that gets or creates the table. Otherwise it uses a
 * remote client with configured credentials, which requires the table to exist. Every client gets
 * the same metrics collector.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

/**
 * Manages DynamoDb clients and initializers. Initializers are keyed by the storage prefix
 * of their storage domain.
 */
public final class DynamoDbClientManager {

  /**
   * Entries are never removed, so each prefix's initializer lives as long as this manager.
   */
  private final Map<String, DynamoDbInitializer> clients = new HashMap<>();
  private final DriverMetricsCollector driverMetricsCollector;

  public DynamoDbClientManager(DriverMetricsCollector driverMetricsCollector) {
    this.driverMetricsCollector = Objects.requireNonNull(driverMetricsCollector);
  }

  /**
   * @param storageDomain The storage domain whose storage prefix keys the initializer
   * @return The initializer associated with the storage prefix
   */
  public DynamoDbInitializer getInitializer(StorageDomain storageDomain) {
    Objects.requireNonNull(storageDomain);

    String storagePrefix = storageDomain.getStoragePrefix();

    return clients.computeIfAbsent(storagePrefix,
        k -> createInitializer(storageDomain)) ;
  }

  private DynamoDbInitializer createInitializer(StorageDomain storageDomain) {
    DynamoDbConfiguration config = ConfigurationFactory.getConfiguration(DynamoDbConfiguration.class);

    String tableName = padTableNameIfNecessary(config.getTableName());
    DynamoDbClient client;
    Table table;
    if (ConfigurationFactory.getConfiguration(EPExConfiguration.class).isLocalDynamoDbEnabled()) {
      client = LocalDynamoDbUtils.createLocalDynamoDbClient(driverMetricsCollector, Collections.emptyList());
      table = LocalDynamoDbUtils.getOrCreateTable(tableName, client, config);
    } else {
      client = DynamoDbTableUtils.createDynamoDbClient(driverMetricsCollector, Collections.emptyList(),
          DynamoDbTableUtils.getCredentials(config));
      table = DynamoDbTableUtils.getTableOrThrow(tableName, client);
    }
    return new DynamoDbInitializer(client, table, config, storageDomain);
  }

  // Table names shorter than three characters are padded with "---".
  static String padTableNameIfNecessary(String tableName) {
    // A null name fails through the EPEx precondition instead of a NullPointerException at
    // length().
    EPExPreconditions.requireNonNullEPEx(tableName, "null table name");
    // Example: "ab" becomes "ab---" while "abc" is unchanged; a site-id fallback name is 100 or
    // more and so already has three digits.
    return tableName + (tableName.length() < 3 ? "---" : "");
  }
}
