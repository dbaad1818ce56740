/*
 * Assembles the SDK client override settings used for DynamoDB clients. Callers set a metrics
 * collector and any extra interceptors, then build() reads DynamoDbConfiguration, creates a
 * throttle tracker and returns a configuration holding the interceptors, a metric publisher and a
 * retry policy. The metrics collector must be set before build(), which otherwise throws.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.core.retry.backoff.BackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy;

public class EPExDynamoClientConfigurationBuilder {

    /**
     * Required: build() rejects null and hands it to the throttle tracker.
     */
    private DriverMetricsCollector driverMetricsCollector;

    EPExDynamoClientConfigurationBuilder() {
    }

    private final List<ExecutionInterceptor> executionInterceptors = new ArrayList<>();

    EPExDynamoClientConfigurationBuilder driverMetricsCollector(DriverMetricsCollector driverMetricsCollector) {
        this.driverMetricsCollector = driverMetricsCollector;
        return this;
    }

    /**
     * Null is ignored, and repeated calls append, so interceptors from every call are kept in call
     * order.
     */
    EPExDynamoClientConfigurationBuilder addExecutionInterceptors(Collection<ExecutionInterceptor> executionInterceptors) {
        if (executionInterceptors != null)
            this.executionInterceptors.addAll(executionInterceptors);
        return this;
    }

    ClientOverrideConfiguration build() {
        Objects.requireNonNull(driverMetricsCollector);

        DynamoDbConfiguration dynamoConfig = ConfigurationFactory.getConfiguration(DynamoDbConfiguration.class);

        // The same tracker instance serves as an interceptor here and as a metric publisher below,
        // and it is placed after the caller's interceptors in the list.
        DynamoDbThrottleTracker dynamoDbThrottleTracker = getDynamoDbThrottleTracker(driverMetricsCollector);
        executionInterceptors.add(dynamoDbThrottleTracker);

        // Equal jitter waits half of the exponentially grown delay plus a random part of the other
        // half, with the grown delay capped at maxBackoffMillis. Both values come from
        // configuration in milliseconds.
        BackoffStrategy backoffStrategy = EqualJitterBackoffStrategy
                .builder()
                .baseDelay(Duration.ofMillis(dynamoConfig.getBaseBackoffMillis()))
                .maxBackoffTime(Duration.ofMillis(dynamoConfig.getMaxBackoffMillis())).build();

        // Only the throttling backoff is replaced, so other retryable errors keep the SDK's
        // default backoff. numRetries counts retries after the first attempt, so a value of 3
        // allows up to 4 calls.
        RetryPolicy retryPolicy = RetryPolicy.builder()
                .numRetries(dynamoConfig.getMaxRetries())
                .throttlingBackoffStrategy(backoffStrategy)
                .build();

        return ClientOverrideConfiguration.builder()
                .executionInterceptors(executionInterceptors)
                .addMetricPublisher(dynamoDbThrottleTracker)
                .retryPolicy(retryPolicy)
                .build();
    }

    private static DynamoDbThrottleTracker getDynamoDbThrottleTracker(DriverMetricsCollector driverMetricsCollector) {
        return new DynamoDbThrottleTracker(driverMetricsCollector);
    }


}
