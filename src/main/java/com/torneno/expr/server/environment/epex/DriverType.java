package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.driverprotocol.BaseDriverProtocol;

/** A kind of store: its name (as the settings and data pointers write it) and its metric label. */
public interface DriverType {
  String getName();

  String getMetricType();

  /** Whether the driver is of this type. */
  default boolean matches(BaseDriverProtocol driver) {
    // Compares names exactly, so types that share a metric type, such as the two DynamoDB ones,
    // stay distinct.
    return driver.getDriverType().getName().equals(getName());
  }
}
