package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;

/** Where this server is deployed (resource {@code conf/deployment.properties}): the site's id. */
public class DeploymentEnvironmentConfiguration extends AbstractConfiguration {
  public DeploymentEnvironmentConfiguration() {
    super("conf.deployment", false);
  }

  public int getSiteId() {
    // Site 1, unless conf/deployment.properties sets siteId.
    return getInt("siteId", 1);
  }
}
