/*
 * Registers a DynamoDbClientManager bean, built with the DriverMetricsCollector that Spring
 * injects, and imports the actor-executor monitoring configuration.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.metrics.ActorExecutorMonitoringSpringConfig;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ActorExecutorMonitoringSpringConfig.class)
public class DynamoDbSpringConfig {
    @Bean
    public DynamoDbClientManager dynamoDbClientManager(final DriverMetricsCollector driverMetricsCollector) {
        return new DynamoDbClientManager(driverMetricsCollector);
    }
}
