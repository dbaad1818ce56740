/*
 * Wires EPEx Kafka support, and only when the build-time EPEx condition matches. It builds topic
 * configurations from EPExConfiguration, a multi-tenant view of the Kafka topology, and a topic
 * manager selector. The selector chooses multi-tenant or default topic management from a static
 * check. The epexKafkaTopics bean takes that selector plus every EPExKafkaTopic bean and
 * initializes them before anything receives it. When MSK encryption is disabled, a pass-through
 * encryption client is registered as primary.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.appian.encryption.EncryptionClient;
import com.appian.kafka.DefaultTopicManagerSelector;
import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopologyProvider;
import com.appian.kafka.TopicConfiguration;
import com.appian.kafka.TopicManagerSelector;
import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopics;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicsImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExSideEffectLogKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManager;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManagerSelector;
import com.torneno.spring.EPExBuildTimeEnabledCondition;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * Importing EPExConfigurationSpringConfig makes the EPExConfiguration bean injectable into the two
 * topic configuration beans.
 */
@Configuration
@Import({EPExConfigurationSpringConfig.class, AppianTopologySpringConfig.class })
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExKafkaSpringConfig {

  @Bean
  public EPExKafkaTopicConfiguration epexKafkaTopicConfiguration(EPExConfiguration config) {
    return EPExKafkaTopicConfiguration.create(config);
  }

  @Bean
  public EPExSideEffectLogKafkaTopicConfiguration sideEffectLogKafkaTopicConfiguration(EPExConfiguration config) {
    return EPExSideEffectLogKafkaTopicConfiguration.create(config);
  }

  @Bean
  public MultiTenantKafkaTopology multiTenantKafkaTopology(KafkaTopologyProvider kafkaTopologyProvider) {
    return new MultiTenantKafkaTopology(kafkaTopologyProvider.getKafkaTopology());
  }

  @Bean
  public TopicManagerSelector topicManagerSelector(
      TopicManager topicManager,
      KafkaTopologyProvider kafkaTopologyProvider,
      MultiTenantKafkaTopology kafkaTopology,
      List<TopicConfiguration> topicConfigurationList
  ) {
    // The branch follows the static multi-tenancy check, not any state of the injected
    // kafkaTopology instance.
    if (MultiTenantKafkaTopology.isMultiTenant()) {
      // The Kafka configuration is assembled from every TopicConfiguration bean that Spring
      // collects into the list.
      KafkaTopicConfiguration kafkaTopicConfiguration =
          new KafkaTopicConfiguration(KafkaInAeSpringConfig.buildKafkaConfiguration(topicConfigurationList));

      // EPExConfiguration is read here through ConfigurationFactory, not injected; only its
      // controller-enabled flag is used.
      EPExConfiguration configuration = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
      MultiTenantTopicManager multiTenantTopicManager = new MultiTenantTopicManager(
          kafkaTopology, kafkaTopicConfiguration, configuration.isControllerEnabled());

      // The multi-tenant selector still receives the plain topicManager alongside the multi-tenant
      // one.
      return new MultiTenantTopicManagerSelector(
          topicManager,
          multiTenantTopicManager
      );
    } else {
      // In single-tenant mode the provider's topology is passed directly, bypassing the
      // MultiTenantKafkaTopology wrapper.
      return new DefaultTopicManagerSelector(
          topicManager,
          kafkaTopologyProvider.getKafkaTopology()
      );
    }
  }

  @Bean
  public EPExKafkaTopics epexKafkaTopics(
          TopicManagerSelector topicManagerSelector,
          Collection<EPExKafkaTopic> epexKafkaTopicCollection) {
    EPExKafkaTopics epexKafkaTopics = new EPExKafkaTopicsImpl(topicManagerSelector, epexKafkaTopicCollection);
    // Topics are initialized during bean creation, so an exception from initialize surfaces as a
    // context startup failure.
    epexKafkaTopics.initialize();
    return epexKafkaTopics;
  }

  /**
   * Pass-through encryption client used when MSK encryption is disabled.
   */
  @Primary
  @Bean
  @Conditional(EPExMSKEncryptionCondition.IsDisabled.class)
  public EncryptionClient kafkaDataEncryptionClient() {
    // Both methods return the same array they were given, unchanged; @Primary makes this client
    // win over any other EncryptionClient bean.
    return new EncryptionClient() {
      @Override
      public byte[] encrypt(byte[] bytes) {
        return bytes;
      }

      @Override
      public byte[] decrypt(byte[] bytes) {
        return bytes;
      }
    };
  }
}
