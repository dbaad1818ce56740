/*
 * Exposes EPExConfiguration, loaded through ConfigurationFactory, as a bean when the EPEx
 * build-time condition matches.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.spring.EPExBuildTimeEnabledCondition;
import com.torneno.suite.cfg.ConfigurationFactory;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExConfigurationSpringConfig {
  /**
   * Prototype scope means each injection point or lookup calls getConfiguration again instead of
   * sharing one instance created at startup.
   */
  @Bean
  @Scope(BeanDefinition.SCOPE_PROTOTYPE)
  public EPExConfiguration epexConfiguration() {
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class);
  }
}
