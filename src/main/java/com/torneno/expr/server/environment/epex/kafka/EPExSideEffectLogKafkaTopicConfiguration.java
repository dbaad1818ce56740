/*
 * Describes the side-effect log topic both to topic creation and to EPEx. The name and partition
 * count are read from EPExConfiguration on every call, and the topic-level settings come from
 * SideEffectLogConfig.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.appian.kafka.TopicConfiguration;
import com.torneno.expr.server.environment.epex.EPExConfiguration;

import java.util.Map;
import java.util.Objects;

public class EPExSideEffectLogKafkaTopicConfiguration implements TopicConfiguration, EPExKafkaTopic {

  private final EPExConfiguration configuration;

  public static EPExSideEffectLogKafkaTopicConfiguration create(EPExConfiguration configuration) {
    return new EPExSideEffectLogKafkaTopicConfiguration(configuration);
  }

  EPExSideEffectLogKafkaTopicConfiguration(EPExConfiguration configuration) {
    // A null configuration fails at construction rather than at the first getter call.
    this.configuration = Objects.requireNonNull(configuration);
  }

  @Override
  public Map<String, String> getTopicConfigurationMap() {
    return SideEffectLogConfig.getTopicProperties();
  }

  @Override
  public String getTopicName() {
    return configuration.getSideEffectLogTopicName();
  }

  @Override
  public int getNumPartitions() {
    return configuration.getEPExPartitionCount();
  }
}
