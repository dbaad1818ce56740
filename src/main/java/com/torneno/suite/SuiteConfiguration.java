package com.torneno.suite;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.AbstractConfiguration;

/** The suite's settings (resource {@code conf/suite.properties}): its version. */
public class SuiteConfiguration extends AbstractConfiguration {
  public SuiteConfiguration() {
    super("conf.suite", true);
  }

  public AppianVersion getAppianVersionMetadata() {
    // Parsed on each call. Without a version setting, the suite reports 1.0.0.
    return AppianVersion.parse(getString("version", "1.0.0"));
  }

  /** Whether the suite has a Redis server (conf/redis.properties names it). */
  public boolean isRedisEnabled() {
    // On, unless the setting says false.
    return getBoolean("redisEnabled", true);
  }
}
