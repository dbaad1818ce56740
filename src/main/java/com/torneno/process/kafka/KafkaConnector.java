package com.torneno.process.kafka;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * How this server reaches its Kafka cluster (resource {@code conf/kafka.properties}, overridden by
 * {@code conf.kafka.<key>} in the start's settings): the brokers ({@code bootstrapServers}, default
 * {@code localhost:9092}), and whether it runs in a test ({@code runningInTest}), where each run
 * reads the actor request topic in a consumer group of its own.
 */
public final class KafkaConnector extends AbstractConfiguration {
  static final String DEFAULT_BOOTSTRAP_SERVERS = "localhost:9092";

  /**
   * There is one instance per set of settings. getInstance returns the factory's instance, which
   * is made again after ConfigurationFactory.setSettings.
   */
  public KafkaConnector() {
    super("conf.kafka", false);
  }

  public static KafkaConnector getInstance() {
    return ConfigurationFactory.getConfiguration(KafkaConnector.class);
  }

  public String getBootstrapServers() {
    // Kafka gets this value as it stands. The default serves a broker on this machine.
    return getString("bootstrapServers", DEFAULT_BOOTSTRAP_SERVERS);
  }

  public boolean isRunningInTest() {
    return getBoolean("runningInTest", false);
  }
}
