/*
 * Lets the pool decide how each worker is built. The worker gets the producers, record processor,
 * transaction handler, execution manager, its own queue and its identifier in one call.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManager;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandler;
import com.torneno.expr.server.environment.epex.kafka.ConsumerRecordProcessor;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;
import com.torneno.expr.server.environment.epex.kafka.WorkerThreadIdentifier;
import com.torneno.expr.server.environment.epex.kafka.WorkerThreadQueue;

/** Makes a worker of the executor's pool. */
@FunctionalInterface
public interface WorkerRunnableFactory {
  /**
   * Returns the common runnable type, so the pool resumes, shuts down and adds predicates to a
   * worker the same way as the poller.
   */
  ActorRequestQueueRunnable create(KafkaProducers kafkaProducers, ConsumerRecordProcessor consumerRecordProcessor,
      ActorTransactionHandler actorTransactionHandler, ActorExecutionManager actorExecutionManager,
      WorkerThreadQueue workerThreadQueue, WorkerThreadIdentifier workerThreadIdentifier);
}
