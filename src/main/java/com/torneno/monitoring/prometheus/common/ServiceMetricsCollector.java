package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The base of a service's Prometheus collectors: its metrics are built in the {@code appian}
 * namespace under the collector's subsystem and registered with the default registry, once: a collector made again
 * (by another Spring context in the same process) shares the metrics registered first.
 */
public abstract class ServiceMetricsCollector {
  private static final String NAMESPACE = "appian";
  /**
   * Static so every instance in the process sees it; the default registry throws on a second
   * registration of the same name.
   */
  private static final Map<String, Collector> REGISTERED = new ConcurrentHashMap<>();

  private final String subsystem;

  protected ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Counter buildCounter(String name, String help, String... labels) {
    // The cast holds only if the name was first built as a counter.
    return (Counter) registered(name, () -> Counter.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help)
        .labelNames(labels).register());
  }

  protected Gauge buildGauge(String name, String help, String... labels) {
    return (Gauge) registered(name, () -> Gauge.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help)
        .labelNames(labels).register());
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String... labels) {
    return (Histogram) registered(name, () -> Histogram.build().namespace(NAMESPACE).subsystem(subsystem).name(name)
        .help(help).buckets(buckets).labelNames(labels).register());
  }

  private Collector registered(String name, Supplier<Collector> register) {
    // The key is the full metric name, e.g. appian_engine_requests; the first build wins, and
    // later help, labels or buckets are ignored.
    return REGISTERED.computeIfAbsent(NAMESPACE + "_" + subsystem + "_" + name, key -> register.get());
  }
}
