package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Collects the product's usage metrics, aggregated by key: how often each key was recorded and the
 * sum of the values recorded with it.
 */
public final class ProductMetricsAggregatedDataCollector {
  private static final Map<String, LongAdder[]> DATA = new ConcurrentHashMap<>();

  /**
   * The metric's count becomes the recorded value, not a number of records:
   * recordProductMetricsDataWithCount(k, 3) adds one record with value 3.
   */
  private static final ProductMetricsRecorder RECORDER = ProductMetricsAggregatedDataCollector::recordData;

  private ProductMetricsAggregatedDataCollector() {}

  /** The recorder that records into this collector. */
  public static ProductMetricsRecorder getCollector() {
    return RECORDER;
  }

  /** Records one occurrence of the key. */
  public static void recordData(String key) {
    recordData(key, 1);
  }

  /** Records one occurrence of the key, with its value. */
  public static void recordData(String key, long value) {
    // Index 0 counts the records and index 1 sums their values, so recordData(k, 5) twice gives a
    // count of 2 and a sum of 10. computeIfAbsent makes one pair per key even when threads race.
    LongAdder[] countAndSum = DATA.computeIfAbsent(key, k -> new LongAdder[] {new LongAdder(), new LongAdder()});
    countAndSum[0].increment();
    countAndSum[1].add(value);
  }
}
