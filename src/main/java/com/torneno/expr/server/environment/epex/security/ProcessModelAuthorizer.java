package com.torneno.expr.server.environment.epex.security;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.security.auth.SecurityContext;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

/**
 * Checks who may start a process of a model: any user may start a deployed EPEx process model;
 * models of the process engine cannot be started here.
 */
public class ProcessModelAuthorizer {

  /** Whether the user may do the action to the model: a system administrator, or its designer or creator. */
  public boolean isAllowed(SecurityContext securityContext, ProcessModelAction action, String processModelUuid) {
    // The action is not consulted; a system administrator passes even with a null model uuid.
    return securityContext != null
        && ProcessModelRoles.isAdministrator(securityContext.getName(), securityContext.isSysAdmin(), processModelUuid);
  }

  /** Throws when the model is not deployed or there is no user to start it as. */
  public void verifyInitiateProcessAuthorization(ServiceContext serviceContext, String processModelUuid)
      throws AutoscaledProcessAuthorizationException {
    // A context without a name has no user to check or to start as, so it is refused first.
    if (serviceContext == null || serviceContext.getName() == null) {
      throw new AutoscaledProcessAuthorizationException("No user to start process model [" + processModelUuid + "] as");
    }
    // Only the context named ServiceContextFactory.ADMINISTRATOR may start a model that is not
    // deployed; any other user just needs a deployed model, whatever their roles.
    if (!ServiceContextFactory.ADMINISTRATOR.equals(serviceContext.getName()) && !ProcessModelRoles.isDeployed(processModelUuid)) {
      throw new AutoscaledProcessAuthorizationException(
          "User [" + serviceContext.getName() + "] may not start process model [" + processModelUuid + "]");
    }
  }

  /** Throws: the process engine, whose models these are, is not part of this server. */
  public void verifyInitiateProcessAuthorizationInK(ServiceContext serviceContext, Long processModelId)
      throws AutoscaledProcessAuthorizationException {
    // Always throws, whatever the context or id.
    throw new AutoscaledProcessAuthorizationException(
        "Process model [" + processModelId + "] of the process engine cannot be started: the process engine is not part of this server");
  }
}
