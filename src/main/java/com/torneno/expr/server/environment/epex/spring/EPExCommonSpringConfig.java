/*
 * Spring configuration, active only when EPExBuildTimeEnabledCondition matches, that imports the
 * other EPEx configurations and wires the actor request queue thread pool factory from their
 * beans. Spring resolves each constructor-style parameter of
 * actorRequestQueueThreadPoolFactoryBuilder by type from this class or the imported ones, and the
 * builder receives every collaborator except the pool size. The named factory bean then takes that
 * builder, adds the pool size from EPExConfiguration and builds. The remaining beans supply the
 * processor factory, result processor builder and exception handler factory that the builder
 * consumes, plus an actor definition factory.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.ServerActorProcessorFactory;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.ActorResultProcessorFactoryBuilder;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandlerFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandlerImpl;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManagerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactory;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStoreFactory;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionFactory;
import com.torneno.expr.server.environment.epex.services.ActorProcessorFactory;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPoolFactory;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPoolFactoryBuilder;
import com.torneno.globalization.GlobalizationSpringConfig;
import com.torneno.spring.EPExBuildTimeEnabledCondition;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EPExConfigurationSpringConfig.class, EPExKafkaSpringConfig.class, EPExKmsSpringConfig.class,
    EPExProcessHistoryAggregationsSearchServiceQueryFunctionsSpringConfig.class, EPExTransactionalKafkaSpringConfig.class,
    EPExDriverSpringConfig.class, GlobalizationSpringConfig.class, EPExScopeStoreSpringConfig.class, EPExControlSignalSpringConfig.class,
    EPExAggregationKafkaTopicSpringConfig.class, EPExMiscellaneousMetadataFunctionsSpringConfig.class,
    EPExDPLQueryFunctionsSpringConfig.class, EPExProcessHistoryQueryServiceFunctionsSpringConfig.class,
    EPExCancelSpringConfig.class, EPExReactionsSpringConfig.class, ActorRequestServiceSpringConfig.class,
    ActorRequestEvaluableSpringConfig.class
})
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExCommonSpringConfig {
  // Bean name given to the thread pool factory below, public so other code can look the bean up or
  // qualify an injection by this exact name.
  public static final String THREAD_POOL_FACTORY_BEAN_NAME = "actorRequestQueueThreadPoolFactory";

  // Collects the collaborators but leaves the thread pool size unset; that value is added only in
  // actorRequestQueueThreadPoolFactory, so this bean on its own is not ready to build.
  @Bean
  public ActorRequestQueueThreadPoolFactoryBuilder actorRequestQueueThreadPoolFactoryBuilder(
      KafkaProducersFactory kafkaProducersFactory,
      EPExKafkaConsumerFactory consumerFactory,
      ActorProcessorFactory actorProcessorFactory,
      ActorDbMarker actorDbMarker,
      ActorExecutionManagerFactory actorExecutionManagerFactory,
      PreparedActorExceptionHandlerFactory preparedActorExceptionHandlerFactory,
      ActorResultProcessorFactoryBuilder actorResultProcessorFactoryBuilder,
      ActorTransactionHandlerFactory actorTransactionHandlerFactory,
      PreparedActorHistoryEventHandlerFactory preparedActorHistoryEventHandlerFactory,
      ProcessMetadataStoreFactory processMetadataStoreFactory,
      ControlSignalManager controlSignalManager,
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier,
      ActorRequestEvaluableContinuationFactory continuationFactory) {
    return new ActorRequestQueueThreadPoolFactoryBuilder()
        .setKafkaProducersFactory(kafkaProducersFactory)
        .setConsumerFactory(consumerFactory)
        .setActorProcessorFactory(actorProcessorFactory)
        .setControlSignalManager(controlSignalManager)
        .setActorDbMarker(actorDbMarker)
        .setActorExecutionManagerFactory(actorExecutionManagerFactory)
        .setPreparedActorExceptionHandlerFactory(preparedActorExceptionHandlerFactory)
        .setPreparedActorHistoryEventHandlerFactory(preparedActorHistoryEventHandlerFactory)
        .setActorResultProcessorFactoryBuilder(actorResultProcessorFactoryBuilder)
        .setProcessMetadataStoreFactory(processMetadataStoreFactory)
        .setActorTransactionHandler(actorTransactionHandlerFactory)
        .setActorRequestEvaluableFactorySupplier(actorRequestEvaluableFactorySupplier)
        .setActorRequestEvaluableContinuationFactory(continuationFactory);
  }

  // Finishes the builder bean by adding getWebappThreadPoolSize() and calling build(). The size is
  // read once, when this singleton is created, so later configuration changes do not resize an
  // existing pool.
  @Bean(THREAD_POOL_FACTORY_BEAN_NAME)
  public ActorRequestQueueThreadPoolFactory actorRequestQueueThreadPoolFactory(
      EPExConfiguration config, ActorRequestQueueThreadPoolFactoryBuilder actorRequestQueueThreadPoolFactoryBuilder
  ){
    return actorRequestQueueThreadPoolFactoryBuilder
        .setThreadPoolSize(config.getWebappThreadPoolSize())
        .build();
  }

  // Default processor factory passed into the builder bean above.
  @Bean
  public ActorProcessorFactory actorProcessorFactory() {
    return new ServerActorProcessorFactory();
  }

  // Package-private, but Spring still registers a @Bean method with this visibility.
  @Bean
  ActorDefinitionFactory actorDefinitionFactory() {return new ActorDefinitionFactoryImpl();}

  @Bean
  public ActorResultProcessorFactoryBuilder actorResultProcessorFactoryBuilder() {
    return new ActorResultProcessorFactoryBuilder();
  }

  // The factory is a lambda, so the interface has one abstract method; it takes a history event
  // handler and hands it to PreparedActorExceptionHandlerImpl.create for each handler requested.
  @Bean
  public PreparedActorExceptionHandlerFactory preparedActorExceptionHandlerFactory() {
    return preparedActorHistoryEventHandler -> PreparedActorExceptionHandlerImpl.create(preparedActorHistoryEventHandler);
  };
}
