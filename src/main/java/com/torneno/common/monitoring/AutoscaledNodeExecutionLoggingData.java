package com.torneno.common.monitoring;

/** The nodes of autoscaled (EPEx) processes that started, as one aggregation reported them. */
public class AutoscaledNodeExecutionLoggingData {
  /**
   * Not checked: a negative count would lower the collector's sum.
   */
  private final long nodesStartedCount;

  public AutoscaledNodeExecutionLoggingData(long nodesStartedCount) {
    this.nodesStartedCount = nodesStartedCount;
  }

  public long getNodesStartedCount() {
    return nodesStartedCount;
  }
}
