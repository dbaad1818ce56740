package com.torneno.expr.server.environment.epex;

/** Gives the driver that a driver config names. */
public interface DriverFactory {
  /**
   * Declared to throw UnsupportedOperationException when it has no driver for the config.
   */
  Driver getDriver(DriverConfig config) throws UnsupportedOperationException;
}
