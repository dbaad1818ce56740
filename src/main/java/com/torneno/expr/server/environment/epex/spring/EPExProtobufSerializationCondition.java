/*
 * Supplies a matching pair of Spring conditions driven by the EPEx protobuf history feature
 * toggle. IsEnabled matches when the toggle is on, and IsDisabled matches when it is off. For any
 * single reading of the toggle, exactly one of them holds. The holder class cannot be
 * instantiated, so only the nested classes are used.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition check for EPExKafkaMetadataProtobufSerialization.
 */
public final class EPExProtobufSerializationCondition {

  /**
   * Private EPExProtobufSerializationCondition constructor.
   */
  private EPExProtobufSerializationCondition() {}

  /**
   * Check if EPEx Protobuf history is enabled.
   */
  public static class IsEnabled implements Condition {

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      // Ignores the context and metadata and reads the toggle from ConfigurationFactory each time
      // Spring evaluates the condition.
      return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
        .isEPExProtobufHistoryEnabled();
    }
  }

  /**
   * Check if EPEx Protobuf history is disabled.
   */
  public static class IsDisabled implements Condition {

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      // Plain negation of the IsEnabled check, so beans guarded by the two conditions are never
      // both registered for the same toggle value.
      return !ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
        .isEPExProtobufHistoryEnabled();
    }
  }
}
