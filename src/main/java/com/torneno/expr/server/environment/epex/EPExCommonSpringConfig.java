/*
 * Wires the actor request processing beans, loaded only when the build-time EPEx toggle is on, and
 * imports the configuration, side-effect log, Kafka topic and metadata configs. The configuration
 * and one shared DriverFactory feed the driver-backed beans, which are the DB marker and the scope
 * store driver access factory. The Kafka producer and consumer factories feed the
 * consumer-producers factory. These beans, together with the processor, result and exception
 * handlers, are set on a builder whose thread pool factory is built last, once the pool size is
 * added. A bootstrap request queue backs the request service.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.driveraccess.DefaultDriverOperationResolver;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorResultProcessorImpl;
import com.torneno.expr.server.environment.epex.exec.PreparedActorCleanupFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandler;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandlerImpl;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerImpl;
import com.torneno.expr.server.environment.epex.kafka.ConsumerProducersFactory;
import com.torneno.expr.server.environment.epex.kafka.ConsumerProducersFactoryImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducer;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaActorRequestQueueConfigs;
import com.torneno.expr.server.environment.epex.kafka.KafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.expr.server.environment.epex.kafka.SideEffectLogConfig;
import com.torneno.expr.server.environment.epex.services.ActorProcessorFactory;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPoolFactory;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPoolFactoryBuilder;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.ActorResultProcessorFactory;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;
import com.torneno.expr.server.environment.epex.services.ProcessMetadataStore;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;

import java.util.UUID;

import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A Spring Configuration class for EPEx services and components that should only be added
 * to the Spring context if EPEx is enabled.
 */
@Configuration
@Import({
    EPExConfigurationSpringConfig.class,
    EPExSideEffectLogSpringConfig.class,
    EPExKafkaTopicSpringConfig.class,
    EPExMetadataSpringConfig.class
})
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExCommonSpringConfig {
  private static final Logger LOG = Logger.getLogger(EPExCommonSpringConfig.class);

  // Used as the @Bean names below; they are public so that other code can refer to these beans by
  // name.
  public static final String THREAD_POOL_FACTORY_BEAN_NAME = "actorRequestQueueThreadPoolFactory";
  public static final String SCOPE_STORE_DRIVER_ACCESS_FACTORY_BEAN_NAME = "scopeStoreDriverAccessFactory";

  @Bean
  public ExternalActorRequestQueue bootstrapActorRequestQueue(
      EPExConfiguration epexConfiguration,
      SideEffectLogConfig sideEffectLogConfig,
      EPExKafkaProducerFactory producerFactory
  ) {
    String topic = epexConfiguration.getTopicName();
    // The transactional producer's id takes the multi-tenant prefix and a fresh random UUID, so
    // each queue created here has a distinct producer name.
    EPExKafkaProducer bootstrapProducer = producerFactory.createTransactionalKafkaProducer(
        MultiTenantKafkaTopology.multiTenantPrefix("epex.bootstrap.producer." + UUID.randomUUID()));
    // Wraps a Kafka queue built on the configured topic, the side-effect log topic with its
    // consumer group, and the bootstrap producer.
    return BootstrapServerActorRequestQueue.create(KafkaActorRequestQueue.create(
        new TopicPartition(topic, -1), epexConfiguration.getSideEffectLogTopicName(), sideEffectLogConfig.getConsumerGroupId(), bootstrapProducer));
  }

  @Bean
  public ActorTransactionHandlerFactory actorTransactionHandlerFactory(
      ActorDbMarker actorDbMarker,
      EPExConfiguration configuration
  ) {
    // Each call builds a new handler from the consumer-producers and driver cache passed in, and
    // all handlers share the one marker and configuration captured here.
    return (consumerProducers, driverCache) -> new ActorTransactionHandlerImpl(consumerProducers, actorDbMarker, driverCache, configuration);
  }

  @Bean
  public ActorRequestQueueThreadPoolFactoryBuilder actorRequestQueueThreadPoolFactoryBuilder(
      ConsumerProducersFactory consumerProducersFactory,
      ActorProcessorFactory actorProcessorFactory,
      ActorDbMarker actorDbMarker,
      PreparedActorExceptionHandler preparedActorExceptionHandler,
      ActorResultProcessorFactory actorResultProcessorFactory,
      DriverAccessFactory scopeStoreDriverCacheFactory,
      ActorTransactionHandlerFactory actorTransactionHandlerFactory
  ) {
    // Every collaborator except the pool size is set here; actorRequestQueueThreadPoolFactory adds
    // the pool size and then builds.
    return new ActorRequestQueueThreadPoolFactoryBuilder()
        .setConsumerProducersFactory(consumerProducersFactory)
        .setActorProcessorFactory(actorProcessorFactory)
        .setActorDbMarker(actorDbMarker)
        .setPreparedActorExceptionHandler(preparedActorExceptionHandler)
        .setActorResultProcessorFactory(actorResultProcessorFactory)
        .setActorTransactionHandler(actorTransactionHandlerFactory)
        .setDriverAccessFactory(scopeStoreDriverCacheFactory);
  }

  @Bean(THREAD_POOL_FACTORY_BEAN_NAME)
  public ActorRequestQueueThreadPoolFactory actorRequestQueueThreadPoolFactory(
      EPExConfiguration config,
      ActorRequestQueueThreadPoolFactoryBuilder actorRequestQueueThreadPoolFactoryBuilder
  ) {
    // Sets the webapp pool size on the injected builder bean and only then calls build, so build
    // sees every setter from actorRequestQueueThreadPoolFactoryBuilder.
    return actorRequestQueueThreadPoolFactoryBuilder
        .setThreadPoolSize(config.getWebappThreadPoolSize())
        .build();
  }

  @Bean
  public ActorProcessorFactory actorProcessorFactory() {
    return new ServerActorProcessorFactory();
  }

  @Bean
  public ActorRequestService actorRequestService(ExternalActorRequestQueue actorRequestQueue) {
    return new ServerActorRequestService(actorRequestQueue);
  }

  @Bean
  public PreparedActorCleanupFactory preparedActorCleanupFactory(ActorDbMarker actorDbMarker) {
    return PreparedActorCleanupFactory.create();
  }

  @Bean
  public ActorResultProcessorFactory actorResultProcessorFactory(
      PreparedActorCleanupFactory preparedActorCleanupFactory,
      ProcessMetadataStore processMetadataStore
  ) {
    // Each DriverAccess passed in gets its own result processor, while the cleanup factory and the
    // metadata store are shared.
    return driverAccess -> new ActorResultProcessorImpl(preparedActorCleanupFactory, processMetadataStore, driverAccess);
  }

  @Bean(SCOPE_STORE_DRIVER_ACCESS_FACTORY_BEAN_NAME)
  public DriverAccessFactory scopeStoreDriverAccessFactory(
      DriverFactory driverFactory, EPExConfiguration config
  ) {
    return () -> {
      // The driver is looked up on every create call, but DriverFactoryImpl caches by layer and
      // domain, so the same driver comes back for the actor store prefix "as".
      Driver driver = driverFactory.getDriver(config.getDataPersistenceLayer(), driverFactory.getActorStorePrefix());
      // The same driver backs both the access factory and its default operation resolver.
      return new DriverAccessFactoryImpl(driver, new DefaultDriverOperationResolver(driver), config, false).create();
    };
  }

  @Bean
  public PreparedActorExceptionHandler preparedActorExceptionHandler(
      ProcessMetadataStore processMetadataStore
  ) {
    return PreparedActorExceptionHandlerImpl.create(processMetadataStore);
  }

  @Bean
  EPExKafkaProducerFactory epexKafkaProducerFactory(SafeTracer tracer) {
    return EPExKafkaProducerFactory.create(tracer);
  }

  @Bean
  public KafkaConsumerFactory epexKafkaConsumerFactory(EPExConfiguration config) {
    // Consumer properties come from the EPEx configuration, and the deserializers are given as
    // method references rather than as instances.
    return new KafkaConsumerFactory(KafkaActorRequestQueueConfigs.getConsumerProperties(config),
        KafkaActorRequestQueueConfigs::keyDeserializer,
        KafkaActorRequestQueueConfigs::valueDeserializer);
  }

  @Bean
  public ConsumerProducersFactory consumerProducersFactory(
      EPExKafkaProducerFactory producerFactory,
      KafkaConsumerFactory consumerFactory,
      EPExConfiguration config,
      SideEffectLogConfig sideEffectLogConfig
  ) {
    // The cooperative assignment flag is only logged here; it is not passed to the factory below.
    LOG.info("useKafkaCooperativeAssignment=" + config.useKafkaCooperativeAssignment());
    return ConsumerProducersFactoryImpl.createFactory(sideEffectLogConfig, consumerFactory, producerFactory);
  }

  @Bean
  public EPExConfiguration epexConfiguration() {
    // Performs the same lookup as EPExConfigurationSpringConfig.epexConfiguration, which this
    // class imports.
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class);
  }

  @Bean
  public DriverFactory driverFactory() {
    // A single instance, so its driver cache is shared by every bean that injects it, such as
    // actorDbMarker and scopeStoreDriverAccessFactory.
    return new DriverFactoryImpl();
  }

  @Bean
  public ActorDbMarker actorDbMarker(DriverFactory driverFactory,
                                     EPExConfiguration config) {
    // If loading the marker driver throws ExceptionInInitializerError, a no-op marker is returned
    // and context startup continues; other exceptions still propagate.
    try {
      Driver writeMarkerDriver = ActorDbMarkerConfig.getActorDbMarkerDriver(
          driverFactory,
          config
      );
      return ActorDbMarkerImpl.create(writeMarkerDriver);
    } catch (ExceptionInInitializerError e) {
      LOG.warn("ExceptionInInitializerError: occurs in CI jobs where Redis is not loaded, using fake ActorDbMarker.");
      return ActorDbMarkerImpl.createNoOp();
    }
  }
}
