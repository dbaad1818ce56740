package com.torneno.encryption.client;

import com.appian.encryption.EncryptionClient;
import com.appian.encryption.LocalKmsEncryptionClient;
import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Loads the encryption client of Kafka data: here the local stand-in of the KMS client, with the
 * Base64 AES key of {@code key} in resource {@code conf/encryption.properties} (or the setting
 * {@code conf.encryption.key}); without a key, one generated for this process.
 */
public final class EncryptionClientLoader {
  private EncryptionClientLoader() {}

  public static EncryptionClient getEncryptionClientInstance() {
    // A new client on every call, with the key read from configuration each time and null when
    // absent.
    return new LocalKmsEncryptionClient(ConfigurationFactory.getConfiguration(EncryptionConfiguration.class).getString("key", null));
  }

  static final class EncryptionConfiguration extends AbstractConfiguration {
    EncryptionConfiguration() {
      super("conf.encryption", false);
    }
  }
}
