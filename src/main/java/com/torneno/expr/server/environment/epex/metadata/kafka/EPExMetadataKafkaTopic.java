/*
 * Describes the process metadata Kafka topic: a name plus the handler that turns its message bytes
 * into ProcessMetadata. The public constructor uses the full name, built by wrapping the EPEx
 * dotted prefix and "process.metadata" in the multi-tenant prefix. Producers for the topic get
 * extra security settings through the multi-tenant topic manager.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManager;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.process.kafka.KafkaTopicPrefixes;

import java.util.Properties;

/**
 * Straightforward topic with no processing.
 */
public class EPExMetadataKafkaTopic implements RegisteredKafkaTopic<ProcessMetadata> {

  /**
   * Topic name without the EPEx and multi-tenant prefixes.
   */
  public static final String TOPIC_NAME_WITHOUT_PREFIX = "process.metadata";

  /**
   * Computed once at class load and shared with the topic configuration, so both refer to the same
   * topic.
   */
  public static final String FULL_TOPIC_NAME = MultiTenantKafkaTopology.multiTenantPrefix(KafkaTopicPrefixes.EPEX.getPrefixWithDot() + TOPIC_NAME_WITHOUT_PREFIX);

  private final String topicName;
  private final KafkaMessageHandler<ProcessMetadata> messageHandler;

  /**
   * Lets subclasses and same-package code register the same handler under a different topic name.
   */
  protected EPExMetadataKafkaTopic(String topicName, KafkaMessageHandler<ProcessMetadata> messageHandler) {
    this.topicName = topicName;
    this.messageHandler = messageHandler;
  }

  /**
   * Constructor to create the topic under its full name.
   *
   * @param messageHandler The handler for the topic's messages
   */
  public EPExMetadataKafkaTopic(KafkaMessageHandler<ProcessMetadata> messageHandler) {
    this(FULL_TOPIC_NAME, messageHandler);
  }

  @Override
  public String getTopicName() {
    return topicName;
  }

  public KafkaMessageHandler<ProcessMetadata> getMessageHandler() {
    return messageHandler;
  }

  /**
   * Changes the caller's Properties in place rather than returning new ones.
   */
  public void addAdditionalProducerProperties(Properties producerProperties) {
    MultiTenantTopicManager.maybeAddSecurityConfigs(producerProperties);
  }
}
