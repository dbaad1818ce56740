package com.torneno.suiteapi.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.type.ExtendedTypeService;

/** Finds the product's services: the beans of the application context, by their service names. */
public final class ServiceLocator {
  private ServiceLocator() {}

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  /** The service of the name, a bean of that name in the application context. */
  @SuppressWarnings("unchecked")
  public static <T> T getService(ServiceContext serviceContext, String name) {
    return (T) ApplicationContextHolder.getBean(name);
  }

  /** The type service (a bean of the application context). */
  public static ExtendedTypeService getTypeService(ServiceContext serviceContext) {
    return ApplicationContextHolder.getBean(ExtendedTypeService.class);
  }

  public static GlobalizationService getGlobalizationService(ServiceContext serviceContext) {
    return GlobalizationService.SITE;
  }
}
