package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * The base of EPEx's Prometheus collectors: each builds its metrics in the {@code epex} namespace
 * under its subsystem and registers them with the default registry, so each collector exists once.
 */
public abstract class ActorExecutorMetricsCollector {
  private static final String NAMESPACE = "epex";

  private final String subsystem;

  protected ActorExecutorMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Gauge buildGauge(String name, String help, String... labels) {
    // Full names are epex_<subsystem>_<name>, e.g. epex_action_evaluation_seconds. register() adds
    // the metric to the default registry, and registering the same name twice throws.
    return Gauge.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).labelNames(labels).register();
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String... labels) {
    return Histogram.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).buckets(buckets)
        .labelNames(labels).register();
  }

  /** A counter without labels. */
  protected Counter buildCounterOld(String name, String help) {
    return buildCounter(name, help);
  }

  protected Counter buildCounter(String name, String help, String... labels) {
    return Counter.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).labelNames(labels).register();
  }

  protected static double millisToSeconds(long millis) {
    // Converts milliseconds to seconds, e.g. 250 ms gives 0.25.
    return millis / 1000.0;
  }
}
