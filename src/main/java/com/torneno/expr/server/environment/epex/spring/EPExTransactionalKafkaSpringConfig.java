/*
 * Wires the transactional Kafka pipeline for EPEx actors, and is active only under
 * EPExBuildTimeEnabledCondition. One producer factory wraps serialization and the large actor
 * store, and KafkaProducersFactory is built on top of it. Two consumer factories of the same
 * generic type, main and side effect, are told apart by bean name and combined into
 * EPExKafkaConsumerFactoryImpl. The transaction handler factory builds a handler and committer for
 * each set of producers. Several beans share the request evaluable factory supplier. Identity
 * wrappers stand in for encryption when MSK encryption is disabled.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exec.ActorExecutionManagerFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactorySupplier;
import com.torneno.expr.server.environment.epex.exec.InMemoryActorRequestQueueFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManager;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManagerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionCommitterImpl;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerImpl;
import com.torneno.expr.server.environment.epex.kafka.DecryptingDeserializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumerFactoryImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExMainKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExSideEffectKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.EncryptingSerializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.KafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactoryImpl;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;
import com.torneno.expr.server.environment.epex.timer.TimerStore;
import com.torneno.spring.EPExBuildTimeEnabledCondition;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;

import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The configuration and driver imports supply EPExConfiguration and DriverAccessFactory for the
 * beans below.
 */
@Configuration
@Import({ EPExConfigurationSpringConfig.class, EPExDriverSpringConfig.class })
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExTransactionalKafkaSpringConfig {
  // Used to log the cooperative assignment flag.
  private static final Logger LOG = Logger.getLogger(EPExTransactionalKafkaSpringConfig.class);
  // Bean name of the main consumer factory. The @Qualifier in consumerFactory relies on it,
  // because two beans share the KafkaConsumerFactory<String, String> type and injection by type
  // alone would be ambiguous.
  public static final String EPEX_KAFKA_MAIN_CONSUMER_FACTORY_NAME = "epexKafkaMainConsumerFactory";
  // Private counterpart of the public main name, used for both the bean name and the qualifier.
  private static final String EPEX_KAFKA_SIDE_EFFECT_CONSUMER_FACTORY_NAME = "epexKafkaSideEffectConsumerFactory";

  // The serializer wrapper is either the identity bean below or an encrypting one, depending on
  // which is registered.
  @Bean
  public EPExKafkaProducerFactory epexKafkaProducerFactory(final SafeTracer safeTracer,
      final EncryptingSerializerWrapper encryptingSerializerWrapper, final LargeActorStore largeActorStore) {

    return new EPExKafkaProducerFactory(safeTracer, encryptingSerializerWrapper, largeActorStore);
  }

  // Both consumer factories receive the same DecryptingDeserializerWrapper bean.
  @Bean(EPEX_KAFKA_MAIN_CONSUMER_FACTORY_NAME)
  public KafkaConsumerFactory<String, String> epexKafkaMainConsumerFactory(
      DecryptingDeserializerWrapper decryptingDeserializerWrapper) {
    return new EPExMainKafkaConsumerFactory(decryptingDeserializerWrapper);
  }

  @Bean(EPEX_KAFKA_SIDE_EFFECT_CONSUMER_FACTORY_NAME)
  public KafkaConsumerFactory<String, String> epexKafkaSideEffectConsumerFactory(
      DecryptingDeserializerWrapper decryptingDeserializerWrapper) {
    return new EPExSideEffectKafkaConsumerFactory(decryptingDeserializerWrapper);
  }

  @Bean
  public KafkaProducersFactory kafkaProducersFactory(final EPExKafkaProducerFactory transactionalProducerFactory,
      final EPExConfiguration configuration) {
    // The flag is read here to be logged, through both the plain logger and the non-sensitive
    // logger. The factory call below does not take it as an argument.
    boolean useCooperativeAssignment = configuration.useKafkaCooperativeAssignment();
    LOG.info("useKafkaCooperativeAssignment=" + useCooperativeAssignment);
    KafkaNonSensitiveLogger.nsInfoKafkaCooperativeAssignmentEnabled(useCooperativeAssignment);

    // Only the transactional producer factory is passed in, so every KafkaProducers built here
    // shares it.
    return KafkaProducersFactoryImpl.createFactory(transactionalProducerFactory);
  }

  // The two consumer factory parameters need their qualifiers because their types are identical.
  @Bean
  public EPExKafkaConsumerFactoryImpl consumerFactory(
      @Qualifier(EPEX_KAFKA_MAIN_CONSUMER_FACTORY_NAME) final KafkaConsumerFactory<String, String> mainConsumerFactory,
      @Qualifier(EPEX_KAFKA_SIDE_EFFECT_CONSUMER_FACTORY_NAME) final KafkaConsumerFactory<String, String> sideEffectConsumerFactory,
      final EPExConfiguration configuration,
      final TimerStore timerStore, final LargeActorStore largeActorStore,
      final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {

    // Same logging as in kafkaProducersFactory. When both beans are created, the flag is logged
    // twice at startup.
    boolean useCooperativeAssignment = configuration.useKafkaCooperativeAssignment();
    LOG.info("useKafkaCooperativeAssignment=" + useCooperativeAssignment);
    KafkaNonSensitiveLogger.nsInfoKafkaCooperativeAssignmentEnabled(useCooperativeAssignment);

    // Timers, the large actor store and the evaluable factory supplier are all handed to the
    // combined consumer factory.
    return EPExKafkaConsumerFactoryImpl.createFactory(mainConsumerFactory, sideEffectConsumerFactory, timerStore,
        largeActorStore, actorRequestEvaluableFactorySupplier);
  }

  @Bean
  public ActorTransactionHandlerFactory actorTransactionHandlerFactory(
      final ActorDbMarker actorDbMarker,
      final LargeActorStore largeActorStore,
      final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
    // Returns a factory lambda. Each call builds a new committer and a new handler around the
    // given producers, execution listener and metric manager. EPExConfiguration is fetched from
    // ConfigurationFactory on each call, not taken from the injected bean.
    return (KafkaProducers producers, ActorExecutionManager executionListener,
        TransactionalMetricManager metricService) ->
        new ActorTransactionHandlerImpl(
            new ActorTransactionCommitterImpl(producers, actorDbMarker,
                executionListener, metricService, largeActorStore, actorRequestEvaluableFactorySupplier),
            executionListener,
            ConfigurationFactory.getConfiguration(EPExConfiguration.class),
            actorRequestEvaluableFactorySupplier);
  }

  @Bean
  public ActorRequestEvaluableFactorySupplier actorRequestEvaluableFactorySupplier(
      final EPExConfiguration epexConfiguration
  ){
    // Each get() builds a new ActorRequestEvaluableFactoryImpl and reads the request size limit at
    // that moment, so a changed configuration value applies to factories created afterwards.
    return () -> new ActorRequestEvaluableFactoryImpl(epexConfiguration.getActorRequestSizeLimitBytes());
  }

  @Bean
  public ActorExecutionManagerFactory actorExecutionManagerFactory(final DriverAccessFactory driverAccessFactory,
      final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier){
    // A new in-memory request queue factory is created here for this bean, rather than injected as
    // a shared bean.
    return new ActorExecutionManagerFactoryImpl(driverAccessFactory, new InMemoryActorRequestQueueFactory(), actorRequestEvaluableFactorySupplier);
  }

  /**
   * This unencrypted deserializer bean is used when MSK encryption is not enabled.
   *
   * @return DecryptingDeserializerWrapper that simply returns the provided values directly instead of decrypting.
   */
  @Bean
  @Conditional(EPExMSKEncryptionCondition.IsDisabled.class)
  public DecryptingDeserializerWrapper decryptingDeserializerWrapper() {
    // The identity wrapper passes values through unchanged, so consumers read plaintext.
    return DecryptingDeserializerWrapper.identity();
  }

  /**
   * This unencrypted serializer bean is used when MSK encryption is not enabled.
   * @return serializer that simply returns the provided values directly instead of encrypting.
   */
  @Bean
  @Conditional(EPExMSKEncryptionCondition.IsDisabled.class)
  public EncryptingSerializerWrapper epexKafkaValueSerializer() {
    // Paired with the identity deserializer above under the same condition, so producers and
    // consumers agree on unencrypted values.
    return EncryptingSerializerWrapper.identity();
  }

}
