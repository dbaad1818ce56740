package com.torneno.expr.server.environment.epex.kafka;

import com.appian.komodo.topology.KafkaTopology;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.process.kafka.KafkaConnector;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * The Kafka cluster that a multi-tenant installation shares with other sites. There each site's
 * topics, groups and transactional ids carry the site's id as a prefix ({@link #multiTenantPrefix}),
 * and clients bootstrap from this topology's brokers. Whether the installation is multi-tenant is
 * EPEx's setting {@code multiTenantKafka}.
 */
public class MultiTenantKafkaTopology extends KafkaTopology {
  /**
   * The last instance built; volatile, so other threads see it without a lock.
   */
  private static volatile KafkaTopology current;

  public MultiTenantKafkaTopology(KafkaTopology kafkaTopology) {
    super(kafkaTopology.getKafkaHosts());
    // Each new instance replaces the one getBootstrapServers uses.
    current = this;
  }

  public static boolean isMultiTenant() {
    return ConfigurationFactory.getConfiguration(EPExConfiguration.class).isMultiTenantKafka();
  }

  /** The name with the site's prefix when multi-tenant, else the name. */
  public static String multiTenantPrefix(String name) {
    if (!isMultiTenant()) {
      return name;
    }
    // For example, site 42 and name t give site42.t.
    return "site" + ConfigurationFactory.getConfiguration(DeploymentEnvironmentConfiguration.class).getSiteId() + "." + name;
  }

  /** The brokers of the shared cluster, "host:port" separated by commas. */
  public static String getBootstrapServers() {
    KafkaTopology topology = current;
    // Until an instance is built, the brokers come from the installation's own connector.
    return topology != null ? String.join(",", topology.getKafkaHosts()) : KafkaConnector.getInstance().getBootstrapServers();
  }
}
