package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * The base of a service's Prometheus collectors: its metrics are built in the {@code appian}
 * namespace under the collector's subsystem and registered with the default registry.
 */
public abstract class ServiceMetricsCollector {
  private static final String NAMESPACE = "appian";

  private final String subsystem;

  protected ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Counter buildCounter(String name, String help, String... labels) {
    return Counter.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).labelNames(labels).register();
  }

  protected Gauge buildGauge(String name, String help, String... labels) {
    return Gauge.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).labelNames(labels).register();
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String... labels) {
    return Histogram.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).buckets(buckets)
        .labelNames(labels).register();
  }
}
