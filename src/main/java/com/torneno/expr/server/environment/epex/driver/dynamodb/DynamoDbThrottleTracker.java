/*
 * Counts DynamoDB throttling for the driver's metrics collector from two SDK hooks. As an
 * interceptor it logs every failed request at warn level, or at debug for conditional-check
 * failures. It records one throttle event when the failure is
 * ProvisionedThroughputExceededException. As a metric publisher it records one throttle event per
 * retry reported in a request's metrics, classed as read or write by operation name.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.function.TriConsumer;
import org.apache.log4j.Logger;

import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.metrics.CoreMetric;
import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;

/**
 * An {@link ExecutionInterceptor} and {@link MetricPublisher} that records DynamoDB throttled requests.
 */
public class DynamoDbThrottleTracker implements ExecutionInterceptor, MetricPublisher {

  private static final Logger LOG = Logger.getLogger(DynamoDbThrottleTracker.class);

  /**
   * Receives every throttle event; the second argument is true for events taken from failed
   * executions and false for those derived from retry counts.
   */
  private final DriverMetricsCollector driverMetricsCollector;

  public DynamoDbThrottleTracker(DriverMetricsCollector driverMetricsCollector) {
    this.driverMetricsCollector = Objects.requireNonNull(driverMetricsCollector);
  }

  @Override
  public void onExecutionFailure(Context.FailedExecution context, ExecutionAttributes executionAttributes) {
    Consumer<String> logFunction = LOG::warn;
    TriConsumer<Boolean, Boolean, Throwable> nsLogFunction = DynamoDbNonSensitiveLogger::nsWarnDynamoExecutionFailure;
    DynamoDbRequestType requestType = DynamoDbRequestType.requestType(context.request());
    Throwable exception = context.exception();
    if (exception instanceof ConditionalCheckFailedException) {
      logFunction = LOG::debug;
      nsLogFunction = DynamoDbNonSensitiveLogger::nsDebugDynamoExecutionFailure;
    }
    logFunction.accept("Execution failure type=" + requestType + " exception=" + exception.getClass().getSimpleName());
    // Both flags are false when the request type is NONE.
    nsLogFunction.accept(DynamoDbRequestType.READ == requestType, DynamoDbRequestType.WRITE == requestType, exception);
    if (exception instanceof ProvisionedThroughputExceededException) {
      if (DynamoDbRequestType.NONE == requestType && LOG.isDebugEnabled()) {
        LOG.debug("onExecutionFailure: requestType=" + context.request().getClass().getSimpleName());
      }
      // A request of type NONE is recorded with isRead false, the same as a write.
      driverMetricsCollector.recordThrottleEvent(DynamoDbRequestType.READ == requestType, true);
    }
  }

  @Override
  public void publish(MetricCollection metricCollection) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          metricCollection.name()
              + ": "
              + metricCollection.stream()
                  .map(m -> m.metric().name() + "=" + m.value())
                  .collect(Collectors.joining(" "))
      );
    }
    // Sums every RETRY_COUNT value in the collection; with none present the sum is 0 and nothing
    // is recorded.
    int retryCount = metricCollection.metricValues(CoreMetric.RETRY_COUNT)
        .stream()
        .mapToInt(Number::intValue)
        .sum();
    if (retryCount == 0) {
      return;
    }
    String operationName = metricCollection.metricValues(CoreMetric.OPERATION_NAME).get(0);
    DynamoDbOperationType operationType = DynamoDbOperationType.operationType(operationName);
    if (DynamoDbOperationType.NONE == operationType) {
      return;
    }
    boolean isRead = DynamoDbOperationType.READ == operationType;
    // Each retry counts as one throttle event whatever its cause: a read operation with retryCount
    // 3 calls recordThrottleEvent(true, false) three times.
    IntStream.range(0, retryCount)
        .forEach(evt -> this.driverMetricsCollector.recordThrottleEvent(isRead, false));
  }

  @Override
  public void close() {}

}
