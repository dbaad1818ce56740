package com.torneno.epex.queryservice.metrics;

import io.prometheus.client.Histogram;

/** Metrics of the process history query service: how long its look-ups take. */
public final class EPExQueryServicePrometheusMetricsCollector {
  public static final EPExQueryServicePrometheusMetricsCollector INSTANCE = new EPExQueryServicePrometheusMetricsCollector();

  /**
   * Registered in the default registry when INSTANCE is made. The private constructor keeps it to
   * one registration, since registering the same name twice throws.
   */
  private final Histogram eventBinsResponseTime = Histogram.build().namespace("epex").subsystem("query_service")
      .name("get_event_bins_seconds").help("Time taken to find a process's event bins (seconds)").register();

  private EPExQueryServicePrometheusMetricsCollector() {}

  /**
   * Meant for try-with-resources. The duration is observed on close, also when the timed code
   * throws.
   */
  public LatencyRecorder recordGetEventBinsResponseTime() {
    return new LatencyRecorder(eventBinsResponseTime.startTimer());
  }

  /** Records the time from its making until it is closed. */
  public static final class LatencyRecorder implements AutoCloseable {
    private final Histogram.Timer timer;

    private LatencyRecorder(Histogram.Timer timer) {
      this.timer = timer;
    }

    @Override
    public void close() {
      timer.observeDuration();
    }
  }
}
