package com.appian.kafka;

import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the maker's Spring configuration of Kafka in the application engine: the topic
 * manager of the cluster that the context's {@link KafkaTopologyProvider} names, set up with the
 * context's {@link TopicConfiguration}s, and the {@link KafkaTopicManager} over the context's
 * {@link RegisteredKafkaTopic}s and its {@link TopicManagerSelector} (a single-cluster one when
 * the context has none).
 */
@Configuration
public class KafkaInAeSpringConfig {

  @Bean
  public TopicManager topicManager(KafkaTopologyProvider kafkaTopologyProvider, ObjectProvider<TopicConfiguration> topicConfigurations) {
    return new TopicManager(kafkaTopologyProvider.getKafkaTopology(),
        new KafkaTopicConfiguration(buildKafkaConfiguration(topicConfigurations.orderedStream().toList())));
  }

  @Bean
  public KafkaTopicManager kafkaTopicManager(TopicManager topicManager, KafkaTopologyProvider kafkaTopologyProvider,
      ObjectProvider<TopicManagerSelector> topicManagerSelector, ObjectProvider<RegisteredKafkaTopic<?>> registeredTopics) {
    TopicManagerSelector selector = topicManagerSelector.getIfAvailable(
        () -> new DefaultTopicManagerSelector(topicManager, kafkaTopologyProvider.getKafkaTopology()));
    return new KafkaTopicManager(selector, registeredTopics.orderedStream().toList());
  }

  /** The topic-level settings of each topic, by topic name (the first configuration of a name wins). */
  public static Map<String, Map<String, String>> buildKafkaConfiguration(List<TopicConfiguration> topicConfigurations) {
    Map<String, Map<String, String>> configurationByTopic = new LinkedHashMap<>();
    for (TopicConfiguration topicConfiguration : topicConfigurations) {
      configurationByTopic.putIfAbsent(topicConfiguration.getTopicName(), topicConfiguration.getTopicConfigurationMap());
    }
    return configurationByTopic;
  }
}
