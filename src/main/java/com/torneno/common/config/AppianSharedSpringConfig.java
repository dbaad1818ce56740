package com.torneno.common.config;

import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * What the product's parts share: the suite's settings, the feature toggles (imported), and the service and
 * security contexts of the current user.
 */
@Configuration
@Import(EngFeatureTogglesSpringConfig.class)
public class AppianSharedSpringConfig {

  @Bean
  public SuiteConfiguration suiteConfiguration() {
    // Taken from ConfigurationFactory, the same way code that is not a bean gets it, rather than
    // built here.
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
  }

  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  @Bean
  public SecurityContextProvider securityContextProvider() {
    // A new provider for each context that loads this configuration.
    return new SecurityContextProvider();
  }
}
