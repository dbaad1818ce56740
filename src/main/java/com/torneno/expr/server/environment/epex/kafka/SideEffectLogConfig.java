package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.config.TopicConfig;

/**
 * Kafka topic configuration for the side effect log.
 */
public final class SideEffectLogConfig {

    private static final String GROUP_ID_BASE = "epex_";
    /**
     * The group id is built once, at class load, with the tenant prefix, so every consumer shares
     * it.
     */
    private static final String SIDE_EFFECT_CONSUMER_GROUP = MultiTenantKafkaTopology
            .multiTenantPrefix(GROUP_ID_BASE + "sideEffectLog");
    private static final String EPEX_SIDE_EFFECT_LOG_CONSUMER_CLIENT_ID_BASE = "epexSideEffectLogConsumer";

    private SideEffectLogConfig() {}

    public static Properties getConsumerProperties(EPExConfiguration configuration) {
        Properties cp = new Properties();
        Properties defaults = KafkaActorRequestQueueConfigs.getConsumerProperties(configuration);
        // The shared defaults are copied first so the three settings below override them.
        defaults.stringPropertyNames().forEach(k -> cp.setProperty(k, defaults.getProperty(k)));
        cp.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(configuration.getMaxPollRecords()));
        cp.setProperty(ConsumerConfig.GROUP_ID_CONFIG, getConsumerGroupId());
        // A random suffix gives each consumer instance a distinct client id within the shared
        // group.
        cp.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, EPEX_SIDE_EFFECT_LOG_CONSUMER_CLIENT_ID_BASE + UUID.randomUUID());
        return cp;
    }

    /** @return The configured topic name. */
    public static String getTopicName() {
        EPExConfiguration configuration = (EPExConfiguration) ConfigurationFactory.getConfiguration(EPExConfiguration.class);
        return configuration.getSideEffectLogTopicName();
    }

    /** @return The configured consumer group ID. */
    public static String getConsumerGroupId() {
        return SIDE_EFFECT_CONSUMER_GROUP;
    }

    /** @return The base for side effect log consumer client IDs. */
    public static String getConsumerGroupIdBase() {
        return EPEX_SIDE_EFFECT_LOG_CONSUMER_CLIENT_ID_BASE;
    }

    /**
     * Topic-level settings for the side effect log topic. When multi-tenant, remote storage is enabled with a bounded
     * local retention.
     * @return side effect log topic properties.
     */
    public static Map<String, String> getTopicProperties() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG, "CreateTime");
        if (MultiTenantKafkaTopology.isMultiTenant()) {
            builder.put("remote.storage.enable", "true");
            // Multiplication binds before concatenation: 3600000 ms (1 hour) and 104857600 bytes
            // (100 MiB) of local data before remote storage holds the rest.
            builder.put("local.retention.ms", 1000 * 60 * 60 + "");
            builder.put("local.retention.bytes", 100 * 1024 * 1024 + "");
        }
        return builder.build();
    }
}
