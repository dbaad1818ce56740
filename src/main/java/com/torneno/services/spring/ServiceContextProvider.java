package com.torneno.services.spring;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

/** The service context of the current user (of the current Spring security context). */
public class ServiceContextProvider {
  public ServiceContext get() {
    // With no authenticated user the name is null, and the context is not the administrator's.
    return ServiceContextFactory.getServiceContext(SpringSecurityContextHelper.getCurrentUsername());
  }
}
