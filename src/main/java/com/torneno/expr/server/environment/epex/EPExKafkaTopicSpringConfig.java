/*
 * Builds the Kafka topic setup for EPEx when the build-time toggle is on. It creates a topic
 * configuration from EPExConfiguration, a multi-tenant topology over the provided Kafka topology,
 * and a topic manager selector chosen by whether the deployment is multi-tenant. The selector and
 * every EPExKafkaTopic bean then form EPExKafkaTopics, which is initialized before any other bean
 * receives it.
 */
package com.torneno.expr.server.environment.epex;

import com.appian.kafka.DefaultTopicManagerSelector;
import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopologyProvider;
import com.appian.kafka.TopicConfiguration;
import com.appian.kafka.TopicManagerSelector;
import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopics;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicsImpl;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManager;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManagerSelector;

import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Provides {@link EPExKafkaTopics} configured based on
 * {@link EPExKafkaTopic} beans.
 */
@Configuration
@Import(EPExConfigurationSpringConfig.class)
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExKafkaTopicSpringConfig {

  @Bean
  public EPExKafkaTopicConfiguration epexKafkaTopicConfiguration(EPExConfiguration config) {
    return EPExKafkaTopicConfiguration.create(config);
  }

  @Bean
  public MultiTenantKafkaTopology multiTenantKafkaTopology(KafkaTopologyProvider kafkaTopologyProvider) {
    return new MultiTenantKafkaTopology(kafkaTopologyProvider.getKafkaTopology());
  }
  
  @Bean
  public TopicManagerSelector topicManagerSelector(
          TopicManager topicManager, KafkaTopologyProvider kafkaTopologyProvider,
          MultiTenantKafkaTopology kafkaTopology, List<TopicConfiguration> topicConfigurationList
  ) {
    // In multi-tenant mode the plain topic manager is paired with a tenant-aware manager built
    // from every registered TopicConfiguration bean; otherwise the plain manager is paired with
    // the provider's topology.
    if ( MultiTenantKafkaTopology.isMultiTenant() ) {
      // Build a KafkaTopicConfiguration from the registered TopicConfigurations
      KafkaTopicConfiguration kafkaTopicConfiguration = new KafkaTopicConfiguration(
              KafkaInAeSpringConfig.buildKafkaConfiguration(topicConfigurationList));
      MultiTenantTopicManager multiTenantTopicManager = new MultiTenantTopicManager(kafkaTopology, kafkaTopicConfiguration);
      return new MultiTenantTopicManagerSelector(topicManager, multiTenantTopicManager);
    } else {
      return new DefaultTopicManagerSelector(topicManager, kafkaTopologyProvider.getKafkaTopology());
    }
  }
  
  /**
   * Spring supplies every EPExKafkaTopic bean in the context as the collection argument.
   */
  @Bean
  public EPExKafkaTopics epexKafkaTopics(
      TopicManagerSelector topicManagerSelector, Collection<EPExKafkaTopic> epexKafkaTopicCollection
  ) {
   EPExKafkaTopics epexKafkaTopics = new EPExKafkaTopicsImpl(topicManagerSelector, epexKafkaTopicCollection);
   // Initialization runs here, during bean creation, so it completes at context startup before any
   // injecting bean receives the topics.
   epexKafkaTopics.initialize();
   return epexKafkaTopics;
  }
}
