/*
 * Lists the primary store kinds; EPExConfiguration picks one by upper-casing the configured name
 * into a constant's name.
 */
package com.torneno.expr.server.environment.epex;

/** The stores that can hold process data. */
public enum PrimaryDriverType implements DriverType {
  REDIS("redis", "redis"),
  DYNAMODB("dynamodb", "dynamodb"),
  /**
   * Shares DYNAMODB's metric label, so metrics report both under one type.
   */
  LOCAL_DYNAMODB("local_dynamodb", "dynamodb");

  private final String name;
  private final String metricType;

  PrimaryDriverType(String name, String metricType) {
    this.name = name;
    this.metricType = metricType;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getMetricType() {
    return metricType;
  }
}
