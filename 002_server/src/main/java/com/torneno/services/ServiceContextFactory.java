package com.torneno.services;

import java.util.Locale;

/** Makes the service contexts of users. */
public final class ServiceContextFactory {
  /** The system administrator's username. */
  public static final String ADMINISTRATOR = "Administrator";
  /** The site's calendar. */
  public static final String DEFAULT_CALENDAR_ID = "DEFAULT";

  private ServiceContextFactory() {}

  public static ServiceContext getServiceContext(String username) {
    ServiceContext serviceContext = new ServiceContext(username);
    populateServiceContextI18nSettings(serviceContext);
    return serviceContext;
  }

  public static ServiceContext getAdministratorServiceContext() {
    return getServiceContext(ADMINISTRATOR);
  }

  public static EscalatedServiceContext createEscalatedServiceContext(ServiceContext sc, String grantor) {
    return new EscalatedServiceContext(sc, grantor);
  }

  /** Whether the context has its locale, time zone and calendar set. */
  public static boolean areI18nSettingsPopulated(ServiceContext serviceContext) {
    return serviceContext.getLocale() != null && serviceContext.getTimeZone() != null
        && serviceContext.getCalendarID() != null;
  }

  /** Sets the context's locale and calendar to the site's (the system's) when it has none. */
  public static void populateServiceContextI18nSettings(ServiceContext serviceContext) {
    if (serviceContext.getLocale() == null) {
      serviceContext.setLocale(Locale.US);
    }
    if (serviceContext.getCalendarID() == null) {
      serviceContext.setCalendarID(DEFAULT_CALENDAR_ID);
    }
  }
}
