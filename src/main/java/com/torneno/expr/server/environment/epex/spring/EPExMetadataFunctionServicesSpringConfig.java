/*
 * Supplies the services behind the EPEx metadata functions: process and process-model authorizers,
 * a factory for prepared actor history event handlers, a factory for Kafka-backed process metadata
 * stores, and two history readers. It imports the metadata Kafka topic and query service
 * configurations so their beans are available in the same context. Both history beans are built
 * over the process event query service taken from the injected QueryServiceManager.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.epex.queryservice.QueryServiceManager;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandlerFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandlerImpl;
import com.torneno.expr.server.environment.epex.history.service.HistoryEventRetriever;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryService;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryServiceImpl;
import com.torneno.expr.server.environment.epex.metadata.history.S3HistoryEventRetriever;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStoreFactory;
import com.torneno.expr.server.environment.epex.metadata.kafka.ServerProcessMetadataStore;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.security.ProcessModelAuthorizer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EPExMetadataKafkaTopicSpringConfig.class, EPExQueryServiceSpringConfig.class})
public class EPExMetadataFunctionServicesSpringConfig {

  @Bean
  ProcessAuthorizer processAuthorizer() {
    return new ProcessAuthorizer();
  }

  @Bean
  ProcessModelAuthorizer processModelAuthorizer() {
    return new ProcessModelAuthorizer();
  }

  @Bean
  public PreparedActorHistoryEventHandlerFactory preparedActorHistoryEventHandlerFactory() {
    // The factory is a method reference, so each call delegates straight to
    // PreparedActorHistoryEventHandlerImpl.create.
    return PreparedActorHistoryEventHandlerImpl::create;
  }

  @Bean
  public ProcessMetadataStoreFactory processMetadataStoreFactory(
          EPExMetadataKafkaTopic kafkaTopic,
          KafkaEPExMetadataSerializationHelper metadataSerializationHelper) {
    // Each invocation of the returned factory builds a new store. It uses the caller-supplied
    // producers but shares the single topic and serialization helper beans.
    return kafkaProducers ->
        new ServerProcessMetadataStore(
            kafkaProducers,
            kafkaTopic,
            metadataSerializationHelper
        );
  }

  @Bean
  public ElasticProcessHistoryService elasticProcessHistoryService(
      final QueryServiceManager queryServiceManager) {
    // This uses the same process event query service that historyEventRetriever uses below.
    return new ElasticProcessHistoryServiceImpl(queryServiceManager.getProcessEventQueryService());
  }

  @Bean
  public HistoryEventRetriever historyEventRetriever(
      final QueryServiceManager queryServiceManager) {
    return new S3HistoryEventRetriever(queryServiceManager.getProcessEventQueryService());
  }
}
