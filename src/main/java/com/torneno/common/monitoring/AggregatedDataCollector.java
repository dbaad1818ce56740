package com.torneno.common.monitoring;

/**
 * Collects data of one kind as it is recorded, keeping its aggregate (sums, counts) rather than
 * each record, for the product's periodic usage logs.
 */
public interface AggregatedDataCollector<T> {
  /**
   * Folds one record into the aggregate; the collectors here do not keep the record itself.
   */
  void recordData(T data);
}
