/*
 * Routes each topic name to one of two topic managers, the installation's own or the shared
 * multi-tenant one, and answers topology lookups from the same choice. A topic and its topology
 * always come from the same manager.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.appian.kafka.TopicManagerSelector;
import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.TopicManager;

/**
 * Selects the shared multi-tenant cluster for this site's topics (those with its prefix) and the
 * installation's own cluster for the rest.
 */
public class MultiTenantTopicManagerSelector implements TopicManagerSelector {
  private final TopicManager topicManager;
  private final MultiTenantTopicManager multiTenantTopicManager;

  public MultiTenantTopicManagerSelector(TopicManager topicManager, MultiTenantTopicManager multiTenantTopicManager) {
    this.topicManager = topicManager;
    this.multiTenantTopicManager = multiTenantTopicManager;
  }

  @Override
  public KafkaTopology selectTopology(String topicName) {
    // The topology is read from the chosen manager, so it always agrees with selectTopicManager
    // for the same name.
    return isMultiTenantTopic(topicName) ? multiTenantTopicManager.getKafkaTopology() : topicManager.getKafkaTopology();
  }

  @Override
  public TopicManager selectTopicManager(String topicName) {
    return isMultiTenantTopic(topicName) ? multiTenantTopicManager : topicManager;
  }

  /**
   * The prefix is read from configuration on each call. When multi-tenant with site id 7, the
   * prefix is "site7.", so "site7.events" goes to the shared manager and "events" to the
   * installation's own.
   */
  private static boolean isMultiTenantTopic(String topicName) {
    return topicName.startsWith(MultiTenantKafkaTopology.multiTenantPrefix(""));
  }
}
