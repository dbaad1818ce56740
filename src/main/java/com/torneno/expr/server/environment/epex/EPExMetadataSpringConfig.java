/*
 * Wires EPEx process metadata. This covers a runtime feature toggle; a Kafka topic and a consumer
 * that is given an RDBMS helper; the process error and properties DAOs and the services over them,
 * which share one authorizer; and two expression functions that query those services. Unlike the
 * other EPEx configs, this class carries no build-time condition of its own, and the topic and
 * consumer depend instead on the toggle defined here.
 */
package com.torneno.expr.server.environment.epex;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.common.persistence.PersistenceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.environment.epex.kafka.ServerProcessMetadataStore;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaConsumer;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaConsumerConfigImpl;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaMessageHandler;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaMetrics;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaRdbmsHelper;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorDao;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorDaoImpl;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorService;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorServiceImpl;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesDao;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesDaoImpl;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesService;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesServiceImpl;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ProcessMetadataStore;
import com.torneno.expr.server.fn.GetElasticProcessErrorsFunction;
import com.torneno.expr.server.fn.GetElasticProcessesFunction;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.tracing.TracingSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  TracingSpringConfig.class,
  PersistenceSpringConfig.class,
  EngFeatureTogglesSpringConfig.class,
  KafkaInAeSpringConfig.class
})
public class EPExMetadataSpringConfig {

  // Shared key between the toggle definition and the isFeatureEnabled checks below.
  public static final String EPEX_METADATA_FEATURE_ID = "ae.process-execution.process-metadata";

  @Bean
  public FeatureToggleDefinition epexMetadataKafkaTopicFeatureToggle() {
    FeatureToggleConfiguration ftc = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    // The toggle definition is built with the runtime EPEx setting from
    // FeatureToggleConfiguration.
    return new FeatureToggleDefinition(EPEX_METADATA_FEATURE_ID, ftc.isEPExRuntimeEnabled());
  }

  @Bean
  public RegisteredKafkaTopic<ProcessMetadata> epexMetadataKafkaTopic(FeatureToggleClient featureToggleClient) {
    // When the feature is off this returns null, so no topic object is created.
    return featureToggleClient.isFeatureEnabled(EPEX_METADATA_FEATURE_ID) ? new EPExMetadataKafkaTopic(new EPExMetadataKafkaMessageHandler()) : null;
  }
  
  @Bean
  public EPExMetadataKafkaConsumer epexMetadataKafkaConsumer(
      FeatureToggleClient featureToggleClient, KafkaTopicManager ktm, EPExMetadataKafkaRdbmsHelper emkrh) {
    // Also returns null when the feature is off; when it is on, the consumer is built on the full
    // metadata topic name with the fixed name "processmetadata-0" and is given the RDBMS helper.
    return featureToggleClient.isFeatureEnabled(EPEX_METADATA_FEATURE_ID) ? 
        new EPExMetadataKafkaConsumer(
            ktm, EPExMetadataKafkaTopic.FULL_TOPIC_NAME,
            new EPExMetadataKafkaMetrics(), 
            new EPExMetadataKafkaConsumerConfigImpl(),
            "processmetadata-0",
            emkrh) : null;
  }
  
  @Bean
  public ProcessMetadataStore processMetadataStore(KafkaTopicManager ktm) {
    // Backed by the Kafka topic manager; EPExCommonSpringConfig injects this store into result
    // processing and prepared-actor exception handling.
    return ServerProcessMetadataStore.create(ktm);
  }
  
  @Bean
  public ProcessErrorDao processErrorDao(DaoContext daoContext) {
    // Both DAOs are built on the same injected DaoContext.
    return new ProcessErrorDaoImpl(daoContext);
  }
  
  @Bean
  public ProcessPropertiesDao processPropertiesDao(DaoContext daoContext) {
    return new ProcessPropertiesDaoImpl(daoContext);
  }
  
  @Bean
  ProcessErrorService processErrorService(
      ProcessErrorDao processErrorDao, ProcessPropertiesDao processPropertiesDao, ProcessAuthorizer processAuthorizer, SecurityContextProvider scp) {
    // Both services share the ProcessAuthorizer bean and the SecurityContextProvider, and the
    // error service also receives the properties DAO.
    return new ProcessErrorServiceImpl(processErrorDao, processPropertiesDao, processAuthorizer, scp);
  }
  
  @Bean
  ProcessPropertiesService processPropertiesService(ProcessPropertiesDao processPropertiesDao, ProcessAuthorizer processAuthorizer, SecurityContextProvider scp) {
    return new ProcessPropertiesServiceImpl(processPropertiesDao, processAuthorizer, scp);
  }
  
  @Bean
  ProcessAuthorizer processAuthorizer() {
    return new ProcessAuthorizer();
  }
  
  @Bean
  public GetElasticProcessesFunction getElasticProcessesFunction(ProcessPropertiesService processPropertiesService) {
    return new GetElasticProcessesFunction(processPropertiesService);
  }
  
  @Bean
  public GetElasticProcessErrorsFunction getElasticProcessErrorsFunction(ProcessErrorService processErrorService) {
    return new GetElasticProcessErrorsFunction(processErrorService);
  }
  
  @Bean
  public FunctionSupplier epexMetadataFunctions(GetElasticProcessesFunction getElasticProcessesFunction,
      GetElasticProcessErrorsFunction getElasticProcessErrorsFunction) {
    // ImmutableMap's builder throws IllegalArgumentException at build time if the two FN_IDs are
    // equal, because it rejects duplicate keys.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(GetElasticProcessesFunction.FN_ID, getElasticProcessesFunction)
        .put(GetElasticProcessErrorsFunction.FN_ID, getElasticProcessErrorsFunction)
        .build();
    // The supplier exposes exactly these two functions, each under its own FN_ID.
    return new FunctionSupplier(functions);
  }
  
  @Bean
  public EPExMetadataKafkaRdbmsHelper epexMetadataKafkaRdbmsHelper(
      ProcessErrorService processErrorService, ProcessPropertiesService processPropertiesService) {
    // The helper is injected into epexMetadataKafkaConsumer, which gives the chain consumer,
    // helper, services and DAOs.
    return new EPExMetadataKafkaRdbmsHelper(processErrorService, processPropertiesService);
  }
}
