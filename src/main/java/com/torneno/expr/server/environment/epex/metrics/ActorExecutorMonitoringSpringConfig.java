package com.torneno.expr.server.environment.epex.metrics;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The metrics collectors of the actor executor that its beans are handed. */
@Configuration
public class ActorExecutorMonitoringSpringConfig {

  @Bean
  public DriverMetricsCollector driverMetricsCollector() {
    // Returns the existing singleton; constructing a second collector would throw when it
    // registers its metrics.
    return DriverMetricsCollector.METRICS_COLLECTOR;
  }
}
