/*
 * Lets the pool decide how its poller is built from a Kafka consumer and the shared queue poller.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumer;
import com.torneno.expr.server.environment.epex.kafka.SharedKafkaQueuePoller;

/** Makes the poller of the executor's pool. */
@FunctionalInterface
public interface PollerRunnableFactory {
  ActorRequestQueueRunnable create(EPExKafkaConsumer consumer, SharedKafkaQueuePoller sharedKafkaQueue);
}
