package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;

/** Metrics of process searches on the index (GSI1): reads that worked or failed, scans that found or missed. */
public final class ProcessSearchMetricsCollector extends ActorExecutorMetricsCollector {
  public static final ProcessSearchMetricsCollector METRICS_COLLECTOR = new ProcessSearchMetricsCollector();

  /**
   * Reads are labelled success or error, and scans hit or miss, so each counter has two series.
   */
  private final Counter reads = buildCounter("gsi_reads_total", "Index reads", "result");
  private final Counter scans = buildCounter("gsi_scans_total", "Index scans", "result");

  private ProcessSearchMetricsCollector() {
    super("process_search");
  }

  public void recordGsiReadSuccess() {
    reads.labels("success").inc();
  }

  public void recordGsiReadError() {
    reads.labels("error").inc();
  }

  public void recordGsiScanHit() {
    scans.labels("hit").inc();
  }

  public void recordGsiScanMiss() {
    scans.labels("miss").inc();
  }
}
