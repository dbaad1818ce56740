/*
 * Supplies the creation settings for the aggregation topic: one partition, with topic-level
 * overrides only when the deployment is multi-tenant. In that case the topic uses remote log
 * storage, keeps at most one hour or 100 MiB locally, and takes its overall time and size
 * retention from EPExConfiguration. Otherwise the map is empty.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.appian.kafka.TopicConfiguration;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EPExHistoryAggregationKafkaTopicConfiguration implements TopicConfiguration, EPExKafkaTopic {

    private final static boolean REMOTE_LOG_STORAGE_ENABLED = true;
    private final static long LOCAL_LOG_RETENTION_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * 100 × 1024 × 1024 bytes, which fits in an int.
     */
    private final static int LOCAL_LOG_RETENTION_BYTES = 104_857_600; //100MiB

    public Map<String, String> getTopicConfigurationMap() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder();

        // Values are written as strings; for example, local.retention.ms becomes 3600000.
        if(MultiTenantKafkaTopology.isMultiTenant()){
            builder.put("remote.storage.enable", String.valueOf(REMOTE_LOG_STORAGE_ENABLED));
            builder.put("local.retention.ms", String.valueOf(LOCAL_LOG_RETENTION_MS));
            builder.put("local.retention.bytes", String.valueOf(LOCAL_LOG_RETENTION_BYTES));
            // Overall retention is read from configuration on every call, so each map reflects the
            // configuration at the moment it is built.
            builder.put("retention.ms", String.valueOf(ConfigurationFactory.getConfiguration(EPExConfiguration.class).getAggregationTopicRetentionMs()));
            builder.put("retention.bytes", String.valueOf(ConfigurationFactory.getConfiguration(EPExConfiguration.class).getAggregationTopicRetentionBytes()));
        }

        return builder.build();
    }

    @Override
    public String getTopicName() {
        return EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME;
    }

    @Override
    public int getNumPartitions() {
        return 1;
    }
}
