/*
 * Provides two Spring conditions that gate beans on the EPEx MSK encryption feature toggle.
 * IsEnabled and IsDisabled return opposite results for the same toggle value, so beans guarded by
 * one or the other are mutually exclusive.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

abstract sealed class EPExMSKEncryptionCondition implements Condition permits EPExMSKEncryptionCondition.IsEnabled,
    EPExMSKEncryptionCondition.IsDisabled {
    /**
     * Matches when EPEx MSK encryption is enabled.
     * The sealed class acts like an enum with just two values.
     */
    static final class IsEnabled extends EPExMSKEncryptionCondition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return isEncryptionEnabled();
        }
    }

    /**
     * Matches when EPEx MSK encryption is disabled; it is the exact negation of IsEnabled.
     */
    static final class IsDisabled extends EPExMSKEncryptionCondition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return !isEncryptionEnabled();
        }
    }

    private static boolean isEncryptionEnabled() {
        // Both matches methods ignore the context and metadata and read the toggle from
        // ConfigurationFactory on each call.
        return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).isEPExMSKEncryptionEnabled();
    }
}
