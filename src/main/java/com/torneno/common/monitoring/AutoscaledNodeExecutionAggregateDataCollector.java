package com.torneno.common.monitoring;

import java.util.concurrent.atomic.LongAdder;

/** Sums the nodes of autoscaled (EPEx) processes started, over the data recorded. */
public class AutoscaledNodeExecutionAggregateDataCollector
    implements AggregatedDataCollector<AutoscaledNodeExecutionLoggingData> {
  /**
   * LongAdder lets many threads record at once. Its sum is exact only when no record is being
   * added at the same time.
   */
  private final LongAdder nodesStarted = new LongAdder();

  @Override
  public void recordData(AutoscaledNodeExecutionLoggingData data) {
    nodesStarted.add(data.getNodesStartedCount());
  }

  /** The nodes started over all the data recorded. */
  public long getNodesStartedCount() {
    return nodesStarted.sum();
  }
}
