/*
 * Adds up DynamoDB read units, write units and items written, labelled by storage domain prefix.
 * The table's size and item count go into two unlabelled gauges, which are overwritten from the
 * latest table description.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.expr.server.environment.epex.logging.DynamoDbTableDescription;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

/** Metrics of EPEx's DynamoDB table: capacity consumed, writes done, and the table's size. */
public final class DynamoMetricCollectorImpl extends ActorExecutorMetricsCollector {
  public static final DynamoMetricCollectorImpl METRICS_COLLECTOR = new DynamoMetricCollectorImpl();

  private final Counter readUnits = buildCounter("read_capacity_units_total", "Read capacity units consumed", "storageDomain");
  private final Counter writeUnits = buildCounter("write_capacity_units_total", "Write capacity units consumed", "storageDomain");
  private final Counter successfulWrites = buildCounter("successful_writes_total", "Items written", "storageDomain");
  /**
   * Without labels, each gauge holds a single value for the whole table, and each
   * setTableDescriptionMetrics call replaces it.
   */
  private final Gauge tableSize = buildGauge("table_size_bytes", "Size of the table");
  private final Gauge tableItems = buildGauge("table_items", "Items of the table");

  private DynamoMetricCollectorImpl() {
    super("dynamodb");
  }

  /**
   * The units are doubles, so fractional capacity such as 0.5 is added as it is; a negative amount
   * makes the counter throw.
   */
  public void incrementReadConsumptionUnits(double units, String storageDomainPrefix) {
    readUnits.labels(storageDomainPrefix).inc(units);
  }

  public void incrementWriteConsumptionUnits(double units, String storageDomainPrefix) {
    writeUnits.labels(storageDomainPrefix).inc(units);
  }

  public void recordSuccessfulWriteCount(long count, String storageDomainPrefix) {
    successfulWrites.labels(storageDomainPrefix).inc(count);
  }

  public void setTableDescriptionMetrics(DynamoDbTableDescription description) {
    tableSize.set(description.sizeInBytes());
    tableItems.set(description.itemCount());
  }
}
