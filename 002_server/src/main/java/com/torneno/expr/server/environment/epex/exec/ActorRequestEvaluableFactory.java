package com.torneno.expr.server.environment.epex.exec;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/** Builds actor requests from what the queues hold. */
public interface ActorRequestEvaluableFactory {
  /**
   * The actor request of a Kafka record whose value is an actor request record's JSON, its user
   * given by uuid.
   */
  ActorRequestEvaluable buildWithUserUuid(ConsumerRecord<String, String> consumerRecord);
}
