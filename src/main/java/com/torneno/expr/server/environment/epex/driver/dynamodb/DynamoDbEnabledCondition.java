package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Lets Spring include or skip beans depending on whether DynamoDB is enabled in the EPEx
 * configuration. The class is sealed and its constructor is private, so only these two subclasses
 * exist. They return opposite answers from the same check, so for one configuration value exactly
 * one of them matches.
 */
public abstract sealed class DynamoDbEnabledCondition implements Condition
    permits DynamoDbEnabledCondition.IsEnabled, DynamoDbEnabledCondition.IsDisabled {

  /**
   * Private, so no other subclass can be declared even within the permitted list's package.
   */
  private DynamoDbEnabledCondition() {}

  public static final class IsEnabled extends DynamoDbEnabledCondition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
      return isDynamoDbEnabled();
    }
  }

  public static final class IsDisabled extends DynamoDbEnabledCondition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
      return !isDynamoDbEnabled();
    }
  }

  /**
   * Reads the configuration on every evaluation. The Spring context and metadata passed to matches
   * are not used.
   */
  private static boolean isDynamoDbEnabled() {
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class).isDynamoDbEnabled();
  }
}
