package com.torneno.expr.server.environment.epex.timer;

import com.torneno.expr.server.environment.epex.metrics.ActorExecutorMetricsCollector;

import io.prometheus.client.Counter;

/** Metrics of timer event nodes: the timer events filtered out because their condition did not hold. */
public final class TimerEventNodePerformanceMetricsLogger extends ActorExecutorMetricsCollector {
  /**
   * One instance per class load; the private constructor keeps it single, so the counter is built
   * once.
   */
  private static final TimerEventNodePerformanceMetricsLogger INSTANCE = new TimerEventNodePerformanceMetricsLogger();

  private final Counter filteredByCondition = buildCounter("filtered_by_condition_total",
      "Timer events filtered out because their condition was not met");

  private TimerEventNodePerformanceMetricsLogger() {
    super("timer_event_node");
  }

  /**
   * Counts one filtered timer event per call.
   */
  public static void incrementTotalFilteredByConditionTimerCounter() {
    INSTANCE.filteredByCondition.inc();
  }
}
