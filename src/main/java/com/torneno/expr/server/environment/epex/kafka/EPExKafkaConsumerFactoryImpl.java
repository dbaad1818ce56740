/*
 * Builds EPExKafkaConsumerImpl instances that share one set of collaborators: a main and a
 * side-effect KafkaConsumerFactory, a TimerStore, a LargeActorStore and a supplier of
 * ActorRequestEvaluableFactory. Each create call adds the per-call pieces, namely the two topic
 * names and a WorkerThreadQueue, so one factory can serve several topic pairs.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.metrics.EPExKafkaMetricsCollector;
import com.torneno.expr.server.environment.epex.timer.TimerStore;

import java.util.Objects;
import java.util.function.Supplier;

public final class EPExKafkaConsumerFactoryImpl implements EPExKafkaConsumerFactory {
  private final KafkaConsumerFactory<String,String> mainConsumerFactory;
  private final KafkaConsumerFactory<String,String> sideEffectConsumerFactory;
  private final LargeActorStore largeActorStore;
  private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
  private final TimerStore timerStore;

  /**
   * Private, so createFactory is the only way in; four of the five collaborators are null-checked
   * here, which makes a missing one fail at construction rather than on the first create.
   */
  private EPExKafkaConsumerFactoryImpl(KafkaConsumerFactory<String,String> mainConsumerFactory,
    KafkaConsumerFactory<String,String> sideEffectConsumerFactory,
    TimerStore timerStore,
    LargeActorStore largeActorStore,
    Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
    this.mainConsumerFactory = Objects.requireNonNull(mainConsumerFactory);
    this.sideEffectConsumerFactory = Objects.requireNonNull(sideEffectConsumerFactory);
    this.timerStore = Objects.requireNonNull(timerStore);
    this.largeActorStore = Objects.requireNonNull(largeActorStore);
    this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
  }

  /**
   * Note the argument order differs from the constructor's field order only in naming
   * (consumerFactory becomes mainConsumerFactory); the values are passed straight through.
   */
  public static EPExKafkaConsumerFactoryImpl createFactory(
    KafkaConsumerFactory<String,String> consumerFactory,
    KafkaConsumerFactory<String,String> sideEffectConsumerFactory,
    TimerStore timerStore,
    LargeActorStore largeActorStore,
    Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
    return new EPExKafkaConsumerFactoryImpl(consumerFactory, sideEffectConsumerFactory, timerStore, largeActorStore,
      actorRequestEvaluableFactorySupplier);
  }

  @Override
  public EPExKafkaConsumer create(String mainTopicName,
    String sideEffectLogTopicName,
    WorkerThreadQueue workerThreadQueue) {
    // Every consumer built here reports to the same static METRICS collector, while the
    // initializer pairs the stored consumer factories with this call's topic names.
    EPExKafkaMetricsCollector metricsCollector = EPExKafkaMetricsCollector.METRICS;
    EPExPollerKafkaInitializer kafkaInitializer = new EPExPollerKafkaInitializer(mainConsumerFactory,
      sideEffectConsumerFactory, mainTopicName, sideEffectLogTopicName);
    return new EPExKafkaConsumerImpl(kafkaInitializer, metricsCollector, timerStore,
      workerThreadQueue, largeActorStore, actorRequestEvaluableFactorySupplier);
  }
}
