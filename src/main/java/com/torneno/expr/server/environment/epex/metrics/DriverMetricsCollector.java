/*
 * Hands out a recorder for each driver operation, bound to this collector with a fixed operation
 * name plus the caller's driver metric type and storage domain prefix. The recorders report back
 * through the package-private recordBytes and recordItems, and recordOperation takes an
 * operation's duration and outcome. All three label their series the same way, so one operation's
 * duration, bytes, items and errors line up. Throttling is counted separately, by request type and
 * by whether it was final. The single instance is built eagerly because each metric can be
 * registered with the default registry only once.
 */
package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Metrics of the drivers and signal stores: each operation's duration, bytes, items and errors,
 * labelled by the operation, the driver's metric type and the storage domain's prefix.
 */
public final class DriverMetricsCollector extends ActorExecutorMetricsCollector {
  private static final String SUBSYSTEM = "driver";
  /**
   * The order of these labels fixes the order of the values in every labels() call below:
   * operation, then metric type, then prefix; swapping two values would file the data under the
   * wrong series.
   */
  private static final String[] LABELS = {"operation", "driverType", "storageDomain"};
  /**
   * Bucket bounds in seconds, from 1 ms to 2.5 s; an operation slower than 2.5 s falls only in the
   * implicit +Inf bucket.
   */
  private static final double[] DURATION_BUCKETS = {.001, .005, .01, .025, .05, .1, .25, .5, 1, 2.5};

  public static final DriverMetricsCollector METRICS_COLLECTOR = new DriverMetricsCollector();

  private final Histogram duration = buildHistogram(EPExMetricName.DRIVER_OPERATION_DURATION.getMetricName(),
      "Time taken of driver operations (seconds)", DURATION_BUCKETS, LABELS);
  private final Counter bytes = buildCounter(EPExMetricName.DRIVER_OPERATION_BYTES.getMetricName(),
      "Bytes read or written by driver operations", LABELS);
  private final Counter items = buildCounter(EPExMetricName.DRIVER_QUERY_ITEMS.getMetricName(),
      "Items read by driver operations", LABELS);
  private final Counter errors = buildCounter(EPExMetricName.DRIVER_OPERATION_ERRORS.getMetricName(),
      "Driver operations that failed", LABELS);
  /**
   * Uses its own labels, not LABELS, so throttling is counted without the operation or storage
   * domain.
   */
  private final Counter throttleEvents = buildCounter(EPExMetricName.DRIVER_THROTTLE_EVENTS.getMetricName(),
      "Requests the store throttled", "requestType", "final");

  private DriverMetricsCollector() {
    super(SUBSYSTEM);
  }

  public DataMetricRecorder recordSelect(String metricType, String prefix) {
    return data("select", metricType, prefix);
  }

  public DataMetricRecorder recordSelectMultiple(String metricType, String prefix) {
    return data("selectMultiple", metricType, prefix);
  }

  public DataMetricRecorder recordSelectAllBasesInScope(String metricType, String prefix) {
    return data("selectAllBasesInScope", metricType, prefix);
  }

  public DataMetricRecorder recordGetKeyValuePairs(String metricType, String prefix) {
    return data("getKeyValuePairs", metricType, prefix);
  }

  public DataMetricRecorder recordGetKeyValuePairsForNodeDefinition(String metricType, String prefix) {
    return data("getKeyValuePairsForNodeDefinition", metricType, prefix);
  }

  /**
   * Only the child process query gets a counting recorder; its finish(bytes, count) adds the item
   * count in one step instead of one observe() per item.
   */
  public DataMetricQueryCountRecorder recordQueryChildProcesses(String metricType, String prefix) {
    return new DataMetricQueryCountRecorder(this, "queryChildProcesses", metricType, prefix);
  }

  public DataMetricRecorder recordQueryKeysInScope(String metricType, String prefix) {
    return data("queryKeysInScope", metricType, prefix);
  }

  /**
   * containsKey moves no data, so it gets a plain recorder that records duration and outcome but
   * never bytes or items.
   */
  public OperationMetricRecorder recordContainsKey(String metricType, String prefix) {
    return new OperationMetricRecorder(this, "containsKey", metricType, prefix);
  }

  public DataMetricRecorder recordInsert(String metricType, String prefix) {
    return data("insert", metricType, prefix);
  }

  public DataMetricRecorder recordUpdate(String metricType, String prefix) {
    return data("update", metricType, prefix);
  }

  public DataMetricRecorder recordUpsert(String metricType, String prefix) {
    return data("upsert", metricType, prefix);
  }

  public DataMetricRecorder recordDelete(String metricType, String prefix) {
    return data("delete", metricType, prefix);
  }

  public DataMetricRecorder recordBatchDelete(String metricType, String prefix) {
    return data("batchDelete", metricType, prefix);
  }

  public DataMetricRecorder recordAddAndGet(String metricType, String prefix) {
    return data("addAndGet", metricType, prefix);
  }

  public DataMetricRecorder recordSetAtomicCounter(String metricType, String prefix) {
    return data("setAtomicCounter", metricType, prefix);
  }

  public DataMetricRecorder recordGetAtomicCounter(String metricType, String prefix) {
    return data("getAtomicCounter", metricType, prefix);
  }

  public DataMetricRecorder recordIndexProcessProperties(String metricType, String prefix) {
    return data("indexProcessProperties", metricType, prefix);
  }

  public DataMetricRecorder recordGetProcessesBySearchCriteria(String metricType, String prefix) {
    return data("getProcessesBySearchCriteria", metricType, prefix);
  }

  public DataMetricRecorder recordGetProcessByUuid(String metricType, String prefix) {
    return data("getProcessByUuid", metricType, prefix);
  }

  public DataMetricRecorder recordWriteSignals(String metricType, String prefix) {
    return data("writeSignals", metricType, prefix);
  }

  public DataMetricRecorder recordGetSignals(String metricType, String prefix) {
    return data("getSignals", metricType, prefix);
  }

  /** Counts a request that the store throttled; final when it was not retried. */
  public void recordThrottleEvent(boolean isRead, boolean isFinal) {
    // A throttled write that will not be retried increments the series labelled "write" and
    // "true".
    throttleEvents.labels(isRead ? "read" : "write", String.valueOf(isFinal)).inc();
  }

  private DataMetricRecorder data(String operation, String metricType, String prefix) {
    return new DataMetricRecorder(this, operation, metricType, prefix);
  }

  /**
   * Every call adds a duration sample, and a failure also adds one error, so errors divided by the
   * histogram's count gives the failure rate per label set; a select that fails after 40 ms adds
   * 0.04 s to duration and 1 to errors.
   */
  void recordOperation(String operation, String metricType, String prefix, long millis, boolean succeeded) {
    duration.labels(operation, metricType, prefix).observe(millisToSeconds(millis));
    if (!succeeded) {
      errors.labels(operation, metricType, prefix).inc();
    }
  }

  /**
   * Prometheus counters only increase: a negative count makes inc throw IllegalArgumentException.
   */
  void recordBytes(String operation, String metricType, String prefix, long count) {
    bytes.labels(operation, metricType, prefix).inc(count);
  }

  void recordItems(String operation, String metricType, String prefix, int count) {
    items.labels(operation, metricType, prefix).inc(count);
  }
}
