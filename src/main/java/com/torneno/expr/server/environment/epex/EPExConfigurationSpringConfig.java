/*
 * Exposes EPExConfiguration, read from ConfigurationFactory, as a bean when the build-time EPEx
 * toggle is on; the Kafka topic config imports it to satisfy its configuration dependency.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.suite.cfg.ConfigurationFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExConfigurationSpringConfig {

  @Bean
  public EPExConfiguration epexConfiguration() {
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class);
  }
}
