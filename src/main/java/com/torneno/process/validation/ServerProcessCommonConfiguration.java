package com.torneno.process.validation;

import com.torneno.common.config.AbstractConfiguration;

/** The process engine's settings (resource {@code conf/process.properties}): the subprocess depth limit. */
public class ServerProcessCommonConfiguration extends AbstractConfiguration {
  public ServerProcessCommonConfiguration() {
    super("conf.process", true);
  }

  public int getMaxSubDepth() {
    // Fifty levels of subprocess nesting, unless conf/process.properties sets maxSubDepth.
    return getInt("maxSubDepth", 50);
  }
}
