/*
 * Gives Spring the feature toggle settings as one bean, read from the shared configuration
 * factory.
 */
package com.torneno.features;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The product's feature toggles, as a bean. */
@Configuration
public class EngFeatureTogglesSpringConfig {

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    // Spring calls a @Bean method of a @Configuration class once per context for a singleton bean,
    // so this lookup runs once per context.
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
  }
}
