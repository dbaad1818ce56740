package com.torneno.services;

import com.torneno.process.common.util.EnabledLocales;

import java.util.TimeZone;

/** Makes the service contexts of users, and of calls that are not a user's own. */
public final class ServiceContextFactory {
  /** The system's administrator account, whom the server's own calls are made as. */
  public static final String ADMINISTRATOR = "administrator";
  /** The site's calendar. */
  public static final String DEFAULT_CALENDAR_ID = "DEFAULT";

  private ServiceContextFactory() {}

  public static ServiceContext getServiceContext(String username) {
    // Starts with the one-argument constructor's defaults. Only values that are null are then
    // filled from the site.
    ServiceContext serviceContext = new ServiceContext(username);
    populateServiceContextI18nSettings(serviceContext);
    return serviceContext;
  }

  /** The context of the administrator, in the site's primary locale and in UTC. */
  public static ServiceContext getAdministratorServiceContext() {
    // UTC here, while a plain context starts in GMT.
    return new ServiceContext(ADMINISTRATOR, EnabledLocales.getSiteLocaleSettings().getPrimaryLocale(),
        TimeZone.getTimeZone("UTC"));
  }

  public static EscalatedServiceContext createEscalatedServiceContext(ServiceContext sc, String grantor) {
    return new EscalatedServiceContext(sc, grantor);
  }

  /** Whether the context has its locale, time zone and calendar set. */
  public static boolean areI18nSettingsPopulated(ServiceContext serviceContext) {
    // Only the three-argument constructor, or a setter given null, can leave one of these null.
    return serviceContext.getLocale() != null && serviceContext.getTimeZone() != null
        && serviceContext.getCalendarID() != null;
  }

  /** Sets the context's locale and calendar to the site's (the system's) when it has none. */
  public static void populateServiceContextI18nSettings(ServiceContext serviceContext) {
    // Only missing values are filled. The time zone is left as it is.
    if (serviceContext.getLocale() == null) {
      serviceContext.setLocale(EnabledLocales.getSiteLocaleSettings().getPrimaryLocale());
    }
    if (serviceContext.getCalendarID() == null) {
      // DEFAULT names the site's calendar, not the Gregorian one a new context starts with.
      serviceContext.setCalendarID(DEFAULT_CALENDAR_ID);
    }
  }
}
