package com.appian.kv;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Optional;

/**
 * Stands in for the maker's KV-store configuration library: the DynamoDB endpoint and table that
 * the deployment assigns, read here from the settings (resource {@code conf/kv.properties}, keys
 * {@code endpointUri} and {@code tableName}; either may be absent).
 */
public final class KVStoreConfiguration extends AbstractConfiguration {
  public KVStoreConfiguration() {
    super("conf.kv", false);
  }

  public static Optional<String> getEndpointUri() {
    return Optional.ofNullable(ConfigurationFactory.getConfiguration(KVStoreConfiguration.class).getString("endpointUri", null));
  }

  public static Optional<String> getTableName() {
    return Optional.ofNullable(ConfigurationFactory.getConfiguration(KVStoreConfiguration.class).getString("tableName", null));
  }
}
