/*
 * Creates a ConsumerProducersImpl for a given main topic and side-effect log topic. The factory
 * holds the consumer factory, the producer factory and the side-effect log settings, and passes
 * them on together with the consumer group id from those settings. Each call gets its own
 * in-memory request queue and the shared metrics collector.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.InMemoryActorRequestQueueImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactoryBuilder;
import com.torneno.expr.server.environment.epex.metrics.ActorExecutorKafkaMetricsCollector;
import com.torneno.expr.server.environment.epex.services.InMemoryActorRequestQueue;

import java.util.Objects;

public class ConsumerProducersFactoryImpl implements ConsumerProducersFactory {
  private final SideEffectLogConfig sideEffectLogConfig;
  private final KafkaConsumerFactory consumerFactory;
  private final EPExKafkaProducerFactory producerFactory;

  public static ConsumerProducersFactoryImpl createFactory(SideEffectLogConfig sideEffectLogConfig,
                                                           KafkaConsumerFactory consumerFactory,
                                                           EPExKafkaProducerFactory producerFactory) {
    return new ConsumerProducersFactoryImpl(sideEffectLogConfig, consumerFactory, producerFactory);
  }

  public ConsumerProducersFactoryImpl(SideEffectLogConfig sideEffectLogConfig,
                                      KafkaConsumerFactory consumerFactory,
                                      EPExKafkaProducerFactory producerFactory) {
    this.sideEffectLogConfig = Objects.requireNonNull(sideEffectLogConfig);
    this.consumerFactory = Objects.requireNonNull(consumerFactory);
    this.producerFactory = Objects.requireNonNull(producerFactory);
  }

  @Override
  public ConsumerProducers create(String mainTopicName, String sideEffectLogTopicName) {
    // A fresh queue per call keeps in-memory requests from being shared between ConsumerProducers
    // instances.
    final InMemoryActorRequestQueue inMemoryQueue = createInMemoryActorRequestQueue();
    final ActorExecutorKafkaMetricsCollector metricsCollector = ActorExecutorKafkaMetricsCollector.METRICS;
    return new ConsumerProducersImpl(mainTopicName, sideEffectLogTopicName, sideEffectLogConfig.getConsumerGroupId(),
                                     consumerFactory, producerFactory, inMemoryQueue, metricsCollector);
  }

  /**
   * Subclasses can override this to supply a different in-memory queue.
   */
  protected InMemoryActorRequestQueue createInMemoryActorRequestQueue() {
    return new InMemoryActorRequestQueueImpl(new ActorRequestEvaluableFactoryBuilder());
  }
}
