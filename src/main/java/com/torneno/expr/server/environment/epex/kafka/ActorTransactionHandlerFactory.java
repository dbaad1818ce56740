/*
 * Builds a worker's transaction handler from the producers, execution manager and metric manager
 * it is handed; its single method lets a lambda implement it.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;

/** Makes the transaction handler of a worker. */
@FunctionalInterface
public interface ActorTransactionHandlerFactory {
  ActorTransactionHandler create(KafkaProducers kafkaProducers, ActorExecutionManager actorExecutionManager,
      TransactionalMetricManager transactionalMetricManager);
}
