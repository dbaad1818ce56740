package com.torneno.expr.server.environment.epex;

import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Where the markers of committed actor transactions are kept: in the store of the processes' data,
 * whose commits they mark, so a marker is found wherever the data it marks is.
 */
public final class ActorDbMarkerConfig {
  private ActorDbMarkerConfig() {}

  /** The driver of the actor scope store, as the settings choose it. */
  public static Driver getActorDbMarkerDriver(DriverFactory driverFactory) {
    // Uses the scope store's driver, not a separate one, so each marker is kept with the data
    // whose commit it marks.
    DriverConfig driverConfig =
        ConfigurationFactory.getConfiguration(EPExConfiguration.class).getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE);
    return driverFactory.getDriver(driverConfig);
  }
}
