package com.appian.komodo.topology;

import java.util.List;

/**
 * Stand-in for the maker's Kafka topology: the brokers ("host:port") that clients bootstrap from.
 */
public class KafkaTopology {
  private final List<String> kafkaHosts;

  public KafkaTopology(List<String> kafkaHosts) {
    this.kafkaHosts = List.copyOf(kafkaHosts);
  }

  public List<String> getKafkaHosts() {
    return kafkaHosts;
  }
}
