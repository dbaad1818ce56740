/*
 * Records the latencies of aggregation and search operations in one Prometheus histogram, with one
 * label value per operation. A caller starts a Stopwatch before the operation and hands it to the
 * matching public method. That method picks a fixed operation label and passes both to record. The
 * constructor is private, so METRICS_COLLECTOR is the only instance.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Histogram;

/**
 * Latencies of the process history aggregations: persisting an aggregation into the search repo,
 * and the queries of the aggregate and KPI functions, each from a stopwatch started before it.
 */
public final class ProcessAggregationMetricsCollector extends ActorExecutorMetricsCollector {
  /**
   * Bounds are in milliseconds, because record observes the raw measureMillis readings without
   * conversion. For example, a 75 ms query is counted in the 100 bucket and above.
   */
  private static final double[] LATENCY_BUCKETS_MS = {5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000};
  public static final ProcessAggregationMetricsCollector METRICS_COLLECTOR = new ProcessAggregationMetricsCollector();

  private final Histogram latency = buildHistogram("latency_ms", "Time taken of aggregation operations (ms)",
      LATENCY_BUCKETS_MS, "operation");

  private ProcessAggregationMetricsCollector() {
    super("process_aggregations");
  }

  public void recordPersistAggregationLatency(Stopwatch stopwatch) {
    record("persistAggregation", stopwatch);
  }

  public void recordAggregateAllProcessesLatency(Stopwatch stopwatch) {
    record("aggregateAllProcesses", stopwatch);
  }

  public void recordAggregateProcessModelsLatency(Stopwatch stopwatch) {
    record("aggregateProcessModels", stopwatch);
  }

  public void recordGetKpiChartDataLatency(Stopwatch stopwatch) {
    record("getKpiChartData", stopwatch);
  }

  public void recordSearchProcessByUuidLatency(Stopwatch stopwatch) {
    record("searchProcessByUuid", stopwatch);
  }

  public void recordSearchProcessInstancesLatency(Stopwatch stopwatch) {
    record("searchProcessInstances", stopwatch);
  }

  public void recordSearchProcessInstancesByNameLatency(Stopwatch stopwatch) {
    record("searchProcessInstancesByName", stopwatch);
  }

  /**
   * The stopwatch is read when this method runs, so the measured span ends at the recording call,
   * not earlier.
   */
  private void record(String operation, Stopwatch stopwatch) {
    latency.labels(operation).observe(stopwatch.measureMillis());
  }
}
