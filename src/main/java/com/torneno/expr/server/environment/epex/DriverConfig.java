package com.torneno.expr.server.environment.epex;

import com.torneno.suite.cfg.ConfigurationFactory;

/** Which stores keep a storage domain's data: the primary one and the one its large values spill to. */
public record DriverConfig(PrimaryDriverType primary, SecondaryDriverType secondary, StorageDomain storageDomain) {

  /** The stores that process data is queried from: those of the processes' scopes. */
  public static DriverConfig forQueryService() {
    // Every storage domain gets its drivers from the same settings; only the actor scope store
    // domain is fixed here.
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class).getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE);
  }
}
