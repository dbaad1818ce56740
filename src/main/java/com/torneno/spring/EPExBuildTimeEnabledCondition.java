package com.torneno.spring;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Loads EPEx's beans only when EPEx is enabled in this build ({@link FeatureToggleConfiguration}). */
public class EPExBuildTimeEnabledCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    // Checked while Spring reads the bean definitions, so the start's settings must reach
    // ConfigurationFactory before the context is built.
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).isEPExBuildTimeEnabled();
  }
}
