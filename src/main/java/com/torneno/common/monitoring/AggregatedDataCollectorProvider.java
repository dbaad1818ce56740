package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The collector registered for each kind of aggregated data, for code that is not handed one. */
public final class AggregatedDataCollectorProvider {
  private static final Map<AggregatedDataCollectorType, AggregatedDataCollector<?>> COLLECTORS = new ConcurrentHashMap<>();

  private AggregatedDataCollectorProvider() {}

  public static void setAggregatedDataCollector(AggregatedDataCollectorType type, AggregatedDataCollector<?> collector) {
    // A later registration for the same kind replaces the earlier one. ConcurrentHashMap makes a
    // null type or collector throw NullPointerException.
    COLLECTORS.put(type, collector);
  }

  /** The collector registered for the kind, or null when none is. */
  public static AggregatedDataCollector<?> getAggregatedDataCollector(AggregatedDataCollectorType type) {
    return COLLECTORS.get(type);
  }
}
