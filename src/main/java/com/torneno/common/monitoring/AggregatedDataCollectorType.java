package com.torneno.common.monitoring;

/** The kinds of aggregated data that collectors are registered for. */
public enum AggregatedDataCollectorType {
  /**
   * The only kind. getAggregatedDataCollector returns null for it until a collector has been set.
   */
  AUTOSCALE_NODE_COUNT
}
