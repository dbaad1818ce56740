package com.torneno.expr.server.environment.epex.driveraccess;

/** Creates the access through which an actor reads and writes its process data. */
public interface DriverAccessFactory {
  /**
   * @param readOnly whether the access refuses writes
   * @param useCacheInstance whether writes are kept in memory until {@link DriverAccess#commitToDriver()}
   */
  DriverAccess create(boolean readOnly, boolean useCacheInstance);
}
