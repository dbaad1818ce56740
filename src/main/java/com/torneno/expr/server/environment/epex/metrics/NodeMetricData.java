package com.torneno.expr.server.environment.epex.metrics;

/** The times of a node's actors, summed: queued, overhead and processing, in milliseconds. */
public class NodeMetricData {
  /**
   * All three are milliseconds. Nothing checks that they are non-negative; the constructor stores
   * them as given.
   */
  private final long queueTime;
  private final long overheadTime;
  private final long processingTime;

  public NodeMetricData(long queueTime, long overheadTime, long processingTime) {
    this.queueTime = queueTime;
    this.overheadTime = overheadTime;
    this.processingTime = processingTime;
  }

  public long getQueueTime() {
    return queueTime;
  }

  public long getOverheadTime() {
    return overheadTime;
  }

  public long getProcessingTime() {
    return processingTime;
  }
}
