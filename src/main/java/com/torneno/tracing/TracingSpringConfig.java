package com.torneno.tracing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The tracer that the server's work records its spans with. */
@Configuration
public class TracingSpringConfig {

  @Bean
  public SafeTracer safeTracer() {
    // A different instance from the one TracingHelper uses; both behave alike.
    return new SafeTracer();
  }
}
