package com.torneno.services;

import com.torneno.process.common.util.EnabledLocales;

import java.util.TimeZone;

/** Makes the service contexts of calls that are not a user's own. */
public final class ServiceContextFactory {
  /** The system's administrator account, whom the server's own calls are made as. */
  public static final String ADMINISTRATOR = "Administrator";

  private ServiceContextFactory() {}

  /** The context of the administrator, in the site's primary locale and in UTC. */
  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext(ADMINISTRATOR, EnabledLocales.getSiteLocaleSettings().getPrimaryLocale(),
        TimeZone.getTimeZone("UTC"));
  }
}
