package com.torneno.expr.server.environment.epex;

/** The stores that can hold the values too large for the primary store (NONE: no such store). */
public enum SecondaryDriverType implements DriverType {
  /**
   * The default secondaryDriver setting: large values have no store to spill to.
   */
  NONE("none", "none"),
  S3("s3", "s3"),
  /**
   * Local variants share their AWS counterpart's metric label.
   */
  LOCAL_S3("local_s3", "s3"),
  DYNAMODB_MULTI_PART("dynamodb_multi_part", "dynamodb_multi_part"),
  LOCAL_DYNAMODB_MULTI_PART("local_dynamodb_multi_part", "dynamodb_multi_part");

  private final String name;
  private final String metricType;

  SecondaryDriverType(String name, String metricType) {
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
