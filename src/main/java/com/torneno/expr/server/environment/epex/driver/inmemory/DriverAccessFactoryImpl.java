/*
 * Builds a DriverAccess for a caller from two switches: whether writes are allowed and whether a
 * per-instance cache is wanted. Every variant gets the shared driver, but only the writable cached
 * variant also gets the operation resolver.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;

/**
 * Creates driver accesses, choosing cached or write-through access based on the configuration.
 */
public final class DriverAccessFactoryImpl implements DriverAccessFactory {
  private final Driver driver;
  private final DriverOperationResolver driverOperationResolver;
  private final EPExConfiguration epexConfiguration;


  public DriverAccessFactoryImpl(Driver driver, DriverOperationResolver driverOperationResolver,
                                 EPExConfiguration epexConfiguration) {
    this.driver = driver;
    this.driverOperationResolver = driverOperationResolver;
    this.epexConfiguration = epexConfiguration;
  }

  @Override
  public DriverAccess create(boolean readOnly, boolean useCacheInstance) {
    // The cache is used only when both the caller and the configuration allow it. For example,
    // create(false, true) with useDriverCache() returning false yields a WriteThroughDriverAccess.
    boolean useCache = useCacheInstance && epexConfiguration.useDriverCache();
    if (readOnly) {
      return getReadOnlyDriverAccess(useCache);
    }
    return useCache
        ? new TransactionalDriverAccess(driver, driverOperationResolver)
        : new WriteThroughDriverAccess(driver);
  }

  /**
   * The read-only variants take only the driver and never the resolver.
   */
  private DriverAccess getReadOnlyDriverAccess(boolean useCacheInstance) {
    if (useCacheInstance) {
      return new ReadOnlyTransactionalDriverAccess(driver);
    } else {
      return new ReadOnlyWriteThroughDriverAccess(driver);
    }
  }
}
