package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;

/**
 * Abstract class for logic shared across the different serialization strategies of
 * aggregations, so that deserialization can use polymorphism.
 */
public abstract class EPExHistoryAggregationKafkaMessageHandler implements KafkaMessageHandler<ProcessHistoryAggregation> {

  protected EPExHistoryAggregationKafkaMessageHandler() {
  }

  @Override
  public byte[] toKafkaMessageValue(ProcessHistoryAggregation obj) {
    // Handlers of this type only read aggregations. Writing one through them always throws, so
    // producers must serialize aggregations somewhere else.
    throw new UnsupportedOperationException("Aggregation serialization is only supported in aggregators");
  }

  public Class<?> getSupportedMessageType() {
    return ProcessHistoryAggregation.class;
  }
}
