/*
 * Builds the EPEx query service manager together with its configuration. The configuration bean is
 * prototype-scoped, so every injection point gets a fresh object from ConfigurationFactory. When
 * DynamoDB is enabled, the manager retrieves event bins from the process history DynamoDB store
 * using the metadata Kafka topic name. If that store's initializer fails with
 * DynamoDbLocalEndpointException, a fake manager is used instead. When DynamoDB is disabled, the
 * fake manager is registered directly.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.epex.queryservice.ProcessEventBinRetriever;
import com.torneno.epex.queryservice.QueryServiceManager;
import com.torneno.epex.queryservice.tracing.TracingConfig;
import com.torneno.expr.server.environment.epex.EPExQueryServiceConfiguration;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbEnabledCondition;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbEventBinRetriever;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbSpringConfig;
import com.torneno.expr.server.environment.epex.exceptions.DynamoDbLocalEndpointException;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;

/**
 * Query service Spring configuration.
 */
@Configuration
@Import(DynamoDbSpringConfig.class)
public class EPExQueryServiceSpringConfig {
  /**
   * Used only to log the fallback to the fake manager.
   */
  private static final Logger LOG = Logger.getLogger(EPExQueryServiceSpringConfig.class);

  /**
   * Defines a bean that provides a new instance of EPExQueryServiceConfiguration each time it's
   * injected.
   *
   * @return the new QueryServiceConfiguration instance.
   */
  @Bean
  @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  public EPExQueryServiceConfiguration queryServiceConfiguration() {
    // Prototype scope means each call produces a new object, so each manager below gets its own
    // configuration instance at creation time.
    return ConfigurationFactory.getConfiguration(EPExQueryServiceConfiguration.class);
  }

  /**
   * The main query service manager, which contains the event bin retriever.
   */
  @Bean
  @Conditional(DynamoDbEnabledCondition.IsEnabled.class)
  public QueryServiceManager queryServiceManager(
      final DynamoDbClientManager dynamoDbClientManager,
      final EPExQueryServiceConfiguration queryServiceConfiguration,
      final EPExMetadataKafkaTopic epexMetadataKafkaTopic,
      final SafeTracer tracer) {
    try {
      // The retriever is bound to the PROCESS_HISTORY_STORE domain and to the metadata topic's
      // name. The initializer lookup is where DynamoDbLocalEndpointException can arise.
      ProcessEventBinRetriever eventBinRetriever = new DynamoDbEventBinRetriever(
              dynamoDbClientManager.getInitializer(StorageDomain.PROCESS_HISTORY_STORE),
              epexMetadataKafkaTopic.getTopicName()
      );

      // Tracing is restricted to the processRuntimeUuid allowed tag through the TracingConfig
      // passed here.
      return new QueryServiceManager(queryServiceConfiguration, eventBinRetriever, new TracingConfig(tracer, AllowedStringTags.processRuntimeUuid));
    } catch (DynamoDbLocalEndpointException e) {
      // Catching the exception keeps context startup from failing and returns a fake manager with
      // the same configuration and tracer.
      LOG.warn("Occurs in CI jobs where DynamoDb is not loaded, using fake QueryServiceManager.", e);
      return new FakeQueryServiceManager(queryServiceConfiguration, tracer);
    }
  }

  /**
   * Fake query service manager.
   */
  @Bean
  @Conditional(DynamoDbEnabledCondition.IsDisabled.class)
  public QueryServiceManager fakeQueryServiceManager(
      final EPExQueryServiceConfiguration queryServiceConfiguration,
      final SafeTracer safeTracer
  ) {
    // Registered under the opposite DynamoDB condition, so this fake is used whenever DynamoDB is
    // turned off.
    return new FakeQueryServiceManager(queryServiceConfiguration, safeTracer);
  }

}
