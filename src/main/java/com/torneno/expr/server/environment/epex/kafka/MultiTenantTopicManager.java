package com.torneno.expr.server.environment.epex.kafka;

import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;

/**
 * Topic manager of the shared multi-tenant cluster. Its clients connect with the security
 * protocol of EPEx's setting {@code multiTenantKafkaSecurityProtocol}.
 */
public class MultiTenantTopicManager extends TopicManager {
  /**
   * Only stored and reported here; this class does not act on it.
   */
  private final boolean controllerEnabled;

  public MultiTenantTopicManager(KafkaTopology kafkaTopology, KafkaTopicConfiguration kafkaTopicConfiguration,
      boolean controllerEnabled) {
    super(kafkaTopology, kafkaTopicConfiguration);
    this.controllerEnabled = controllerEnabled;
  }

  public boolean isControllerEnabled() {
    return controllerEnabled;
  }

  /** Adds the shared cluster's security settings to a client's properties when multi-tenant. */
  public static void maybeAddSecurityConfigs(Properties properties) {
    if (MultiTenantKafkaTopology.isMultiTenant()) {
      // Only the security protocol is set, replacing any value already given; when not
      // multi-tenant the properties stay unchanged.
      properties.setProperty(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG,
          ConfigurationFactory.getConfiguration(EPExConfiguration.class).getMultiTenantKafkaSecurityProtocol());
    }
  }
}
