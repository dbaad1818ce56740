/*
 * Supplies the settings used to create the process metadata topic. The name is shared with
 * EPExMetadataKafkaTopic so both refer to one topic, and the partition count comes from EPEx
 * configuration.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.TopicConfiguration;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class EPExMetadataKafkaTopicConfiguration implements TopicConfiguration, EPExKafkaTopic {

  public Map<String, String> getTopicConfigurationMap() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    // When the topology is not multi-tenant, no entries are added and an empty immutable map is
    // returned.
    if (MultiTenantKafkaTopology.isMultiTenant()) {
      // Multi-tenant topics use remote storage and keep only one hour / 100 MB locally
      builder.put("remote.storage.enable", "true");
      builder.put("local.retention.ms", "3600000");
      builder.put("local.retention.bytes", "104857600");
    }
    return builder.build();
  }

  @Override
  public String getTopicName() {
    return EPExMetadataKafkaTopic.FULL_TOPIC_NAME;
  }

  @Override
  public int getNumPartitions() {
    // Read from configuration on every call, so changes to the setting are picked up the next time
    // it is read.
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class)
      .getEPExMetadataPartitionCount();
  }
}
