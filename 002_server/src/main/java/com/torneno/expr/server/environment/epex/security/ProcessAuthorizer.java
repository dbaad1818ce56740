package com.torneno.expr.server.environment.epex.security;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.security.auth.SecurityContext;

/**
 * Checks what a user may do to the processes of a process model: a system administrator, or the
 * model's designer or creator, may view, stop and delete them.
 */
public class ProcessAuthorizer {

  /** Throws when the user may not do the action to the processes of the model. */
  public void verifyAuthorizationGivenProcessModelUuid(SecurityContext securityContext, ProcessAction action,
      String processModelUuid) throws AutoscaledProcessAuthorizationException {
    if (securityContext == null
        || !ProcessModelRoles.isAdministrator(securityContext.getName(), securityContext.isSysAdmin(), processModelUuid)) {
      throw new AutoscaledProcessAuthorizationException("User [" + (securityContext == null ? null : securityContext.getName())
          + "] may not " + action + " the processes of process model [" + processModelUuid + "]");
    }
  }
}
