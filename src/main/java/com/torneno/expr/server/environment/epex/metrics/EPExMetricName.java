/*
 * Holds the metric name suffixes that collectors pass to the builders, which prepend the namespace
 * and subsystem; DRIVER_OPERATION_DURATION under the driver subsystem is exported as
 * epex_driver_operation_duration_seconds.
 */
package com.torneno.expr.server.environment.epex.metrics;

/** The names of EPEx's metrics, below the collector's subsystem. */
public enum EPExMetricName {
  DRIVER_COMPRESSED_BYTES("compressed_bytes"),
  DRIVER_COMPRESSION_DURATION("compression_duration_seconds"),
  TRANSACTIONAL_DRIVER_COMMIT("commit_to_driver_total"),
  TRANSACTIONAL_DRIVER_WEIGHT("cache_weight_bytes"),
  TRANSACTIONAL_DRIVER_ACCESSES("cache_accesses_total"),
  TRANSACTIONAL_DRIVER_MISSES("cache_misses_total"),
  DRIVER_OPERATION_DURATION("operation_duration_seconds"),
  DRIVER_OPERATION_BYTES("operation_bytes_total"),
  DRIVER_OPERATION_ERRORS("operation_errors_total"),
  DRIVER_QUERY_ITEMS("query_items_total"),
  DRIVER_THROTTLE_EVENTS("throttle_events_total");

  private final String metricName;

  EPExMetricName(String metricName) {
    this.metricName = metricName;
  }

  /**
   * Returns the bare suffix, which must be unique within a subsystem because registering the same
   * name twice fails.
   */
  public String getMetricName() {
    return metricName;
  }
}
