package com.torneno.objectstorage;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

/** Where object storage is configured (resource {@code conf/objectstorage.properties}, key {@code configPath}). */
public final class ObjectStorageUtils {
  private ObjectStorageUtils() {}

  /** The path of the object storage configuration file. */
  public static String getConfigPath() {
    // Read through ConfigurationFactory on every call; conf/objectstorage.properties is the answer
    // when configPath is unset.
    return ConfigurationFactory.getConfiguration(Settings.class).getString("configPath", "conf/objectstorage.properties");
  }

  /** The object storage settings. */
  public static class Settings extends AbstractConfiguration {
    public Settings() {
      super("conf.objectstorage", false);
    }
  }
}
