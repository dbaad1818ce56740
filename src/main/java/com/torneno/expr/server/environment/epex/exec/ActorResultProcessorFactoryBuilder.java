/*
 * Collects the collaborators of ActorResultProcessorImpl through fluent setters. It turns them
 * into an ActorResultProcessorFactory lambda that builds a new processor from a driver access and
 * a discarded-process handler on each call.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStore;
import com.torneno.expr.server.environment.epex.services.ActorResultProcessorFactory;

import java.util.function.Supplier;

public class ActorResultProcessorFactoryBuilder {

  private ProcessMetadataStore processMetadataStore;
  private PreparedActorHistoryEventHandler preparedActorHistoryEventHandler;
  private Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
  private ActorRequestEvaluableContinuationFactory continuationFactory;

  public ActorResultProcessorFactoryBuilder setProcessMetadataStore(ProcessMetadataStore processMetadataStore) {
    this.processMetadataStore = processMetadataStore;
    return this;
  }

  public ActorResultProcessorFactoryBuilder setPreparedActorHistoryEventHandler(PreparedActorHistoryEventHandler historyEventHandler) {
    this.preparedActorHistoryEventHandler = historyEventHandler;
    return this;
  }

  public ActorResultProcessorFactoryBuilder setActorRequestEvaluableFactorySupplier(
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
    this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
    return this;
  }

  public ActorResultProcessorFactoryBuilder setActorRequestEvaluableContinuationFactory(
      ActorRequestEvaluableContinuationFactory continuationFactory) {
    this.continuationFactory = continuationFactory;
    return this;
  }

  public ActorResultProcessorFactory build() {

    // The metadata store and history handler are copied into locals, so the factory keeps the
    // values set before build. The supplier and continuation factory are read from the builder's
    // fields each time the lambda runs, so setting them after build still affects later
    // processors. Anything never set is passed as null.
    final ProcessMetadataStore localProcessMetadataStore = processMetadataStore;
    final PreparedActorHistoryEventHandler localPreparedActorHistoryEventHandler = preparedActorHistoryEventHandler;

    return (driverAccess, discardedProcessHandler) -> {
      return new ActorResultProcessorImpl(driverAccess, discardedProcessHandler, localProcessMetadataStore,
          localPreparedActorHistoryEventHandler, actorRequestEvaluableFactorySupplier, continuationFactory);
    };
  }
}
