/*
 * Lets whoever builds a worker decide how its record processor is made. The worker's actor
 * processor, in-memory request flow handler, DB marker, result-processor factory, exception
 * handler, control signal manager and metric manager all go in through one call.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandler;
import com.torneno.expr.server.environment.epex.kafka.ConsumerRecordProcessor;
import com.torneno.expr.server.environment.epex.kafka.InMemoryActorRequestFlowHandler;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;

/** Makes the record processor of a worker. */
@FunctionalInterface
public interface ConsumerRecordProcessorFactory {
  /**
   * The seven collaborators come in a fixed order, so a lambda, or a constructor reference of a
   * processor with the same parameter list, fits this interface.
   */
  ConsumerRecordProcessor create(ActorProcessor actorProcessor, InMemoryActorRequestFlowHandler actorFlowHandler,
      ActorDbMarker actorDbMarker, ActorResultProcessorFactory actorResultProcessorFactory,
      PreparedActorExceptionHandler preparedActorExceptionHandler, ControlSignalManager controlSignalManager,
      TransactionalMetricManager transactionalMetricManager);
}
