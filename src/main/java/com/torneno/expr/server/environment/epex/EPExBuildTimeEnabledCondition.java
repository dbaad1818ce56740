package com.torneno.expr.server.environment.epex;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Conditionally load EPEx Beans if EPEx is enabled at build time in the {@link FeatureToggleConfiguration}
 */
public class EPExBuildTimeEnabledCondition implements Condition {

  /**
   * Reads the toggle from ConfigurationFactory rather than from the Spring context, so the result
   * does not depend on which beans exist.
   */
  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
        .isEPExBuildTimeEnabled();
  }
}
