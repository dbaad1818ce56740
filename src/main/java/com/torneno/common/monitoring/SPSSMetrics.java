package com.torneno.common.monitoring;

/** Counts the starts of subprocesses from smart services, by kind. */
public final class SPSSMetrics {
  private SPSSMetrics() {}

  public static void recordData(boolean isV2, int source, boolean toEPEx, boolean synchronous) {
    // For example, recordData(true, 3, false, true) records the key "spss.v2.3.k.sync".
    ProductMetricsAggregatedDataCollector.recordData("spss.v" + (isV2 ? 2 : 1) + "." + source + "."
        + (toEPEx ? "epex" : "k") + "." + (synchronous ? "sync" : "async"));
  }
}
