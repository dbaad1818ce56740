/*
 * Each call creates a new admin client, configured only with the bootstrap servers that the Kafka
 * settings give at that moment.
 */
package com.torneno.process.kafka;

import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;

/** Admin clients of the cluster that {@link KafkaConnector} names. */
public final class AppianKafkaAdminClientFactory {
  private AppianKafkaAdminClientFactory() {}

  public static AdminClient getAdminClient() {
    Properties properties = new Properties();
    // The client is returned without being kept or reused, so the caller has to close it.
    properties.setProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaConnector.getInstance().getBootstrapServers());
    return AdminClient.create(properties);
  }
}
