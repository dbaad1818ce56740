/*
 * Registers three beans that build the side-effect log Kafka topic settings, and only when
 * EPExBuildTimeEnabledCondition matches. The beans are a constants object, a SideEffectLogConfig
 * that combines those constants with the EPExConfiguration bean, and the topic configuration
 * derived from that config. Spring resolves each bean's parameters by type, so creation follows
 * the chain from constants to config to topic.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.kafka.EPExSideEffectLogKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.SideEffectLogConfig;
import com.torneno.expr.server.environment.epex.kafka.SideEffectLogConstants;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EPExConfigurationSpringConfig.class)
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExSideEffectLogSpringConfig {
    @Bean
    public SideEffectLogConstants epexSideEffectLogConstants() {
        return new SideEffectLogConstants();
    }

    @Bean
    public SideEffectLogConfig epexSideEffectLogConfig(EPExConfiguration epExConfiguration, SideEffectLogConstants sideEffectLogConstants) {
        return new SideEffectLogConfig(epExConfiguration, sideEffectLogConstants);
    }

    @Bean
    public EPExSideEffectLogKafkaTopicConfiguration epexSideEffectLogKafkaTopicConfiguration(SideEffectLogConfig sideEffectLogConfig) {
        return EPExSideEffectLogKafkaTopicConfiguration.create(sideEffectLogConfig);
    }
}
