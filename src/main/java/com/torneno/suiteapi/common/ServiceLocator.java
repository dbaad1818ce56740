package com.torneno.suiteapi.common;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.type.ExtendedTypeService;

import java.util.Map;

/**
 * Finds the product's services by name: each is the bean of its type in the running Spring context
 * (through {@link ApplicationContextHolder}). The services here answer every context alike.
 */
public final class ServiceLocator {
  /**
   * These names resolve by bean type. Any other name is taken as a bean name.
   */
  private static final Map<String, Class<?>> SERVICES_BY_NAME = Map.of(
      "personalization-extended-user-service", ExtendedUserService.class,
      "personalization-extended-group-service", ExtendedGroupService.class,
      "extended-process-design-service", ExtendedProcessDesignService.class);

  private ServiceLocator() {}

  /** The service of the name: the bean of its type, else the bean of that name. */
  @SuppressWarnings("unchecked")
  public static <T> T getService(ServiceContext serviceContext, String serviceName) {
    Class<?> type = SERVICES_BY_NAME.get(serviceName);
    // The cast is unchecked: a caller expecting the wrong type fails only where the result is
    // assigned or used.
    return (T) (type == null ? ApplicationContextHolder.getBean(serviceName) : ApplicationContextHolder.getBean(type));
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  public static PortalNotificationService getPortalNotificationService(ServiceContext serviceContext) {
    return ApplicationContextHolder.getBean(PortalNotificationService.class);
  }

  public static ApplicationService getApplicationService(ServiceContext serviceContext) {
    return ApplicationContextHolder.getBean(ApplicationService.class);
  }

  /** The type service (a bean of the application context). */
  public static ExtendedTypeService getTypeService(ServiceContext serviceContext) {
    return ApplicationContextHolder.getBean(ExtendedTypeService.class);
  }

  public static GlobalizationService getGlobalizationService(ServiceContext serviceContext) {
    // The site's globalization settings, the same for every context.
    return GlobalizationService.SITE;
  }
}
