package com.appian.kafka;

import com.appian.komodo.topology.KafkaTopology;

/**
 * Stand-in for the maker's topology provider: the Kafka cluster of this installation. The
 * Spring context supplies one (from the settings' broker addresses).
 */
@FunctionalInterface
public interface KafkaTopologyProvider {
  KafkaTopology getKafkaTopology();
}
