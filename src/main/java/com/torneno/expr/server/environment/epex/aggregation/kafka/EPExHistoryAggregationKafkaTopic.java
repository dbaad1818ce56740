/*
 * Registers the process history aggregation topic with its message handler and exposes the topic's
 * full name as a shared constant. The name is the EPEx prefix with its dot, then
 * process.history.aggregation, passed through multi-tenant prefixing; the consumer runnable and
 * the topic configuration both read FULL_TOPIC_NAME.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManager;
import com.torneno.process.kafka.KafkaTopicPrefixes;

import java.util.Properties;

public class EPExHistoryAggregationKafkaTopic implements RegisteredKafkaTopic<ProcessHistoryAggregation> {

    public static final String TOPIC_NAME_WITHOUT_PREFIX = "process.history.aggregation";
    public static final String FULL_TOPIC_NAME = MultiTenantKafkaTopology.multiTenantPrefix(KafkaTopicPrefixes.EPEX.getPrefixWithDot()
            + TOPIC_NAME_WITHOUT_PREFIX);

    private final KafkaMessageHandler<ProcessHistoryAggregation> messageHandler;

    public EPExHistoryAggregationKafkaTopic(final KafkaMessageHandler<ProcessHistoryAggregation> messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public String getTopicName() {
        return FULL_TOPIC_NAME;
    }

    public KafkaMessageHandler<ProcessHistoryAggregation> getMessageHandler() {
        return messageHandler;
    }

    /**
     * Hands the given producer properties to the multi-tenant topic manager to change in place;
     * nothing is returned.
     */
    public void addAdditionalProducerProperties(Properties producerProperties) {
        MultiTenantTopicManager.maybeAddSecurityConfigs(producerProperties);
    }
}
