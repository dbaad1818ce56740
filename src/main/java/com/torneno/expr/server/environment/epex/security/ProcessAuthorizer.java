package com.torneno.expr.server.environment.epex.security;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.security.auth.SecurityContext;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks what a user may do to the processes of a process model: a system administrator, or the
 * model's designer or creator, may view, stop and delete them.
 */
public class ProcessAuthorizer {

  /** Whether the user may do the action to the process (of a model that the user administers). */
  public boolean isAllowed(SecurityContext securityContext, ProcessAction action, String processUuid) {
    // The action does not change the outcome: every action needs administration of the process's
    // model. An unknown process has no model, so it is refused.
    return isAllowedForModel(securityContext, getProcessModelUuid(processUuid));
  }

  /** What the user may do to the process. */
  public ProcessPermissions getPermissions(SecurityContext securityContext, String processUuid) {
    boolean allowed = isAllowed(securityContext, ProcessAction.VIEW, processUuid);
    return new ProcessPermissions(allowed);
  }

  /** The models of which the user may view the processes. */
  public Set<String> filterProcessModelUuidsForProcessViewPermission(SecurityContext securityContext,
      Set<String> processModelUuids) {
    // Keeps the caller's order of the models; a model that is not deployed, or a null context,
    // drops out.
    return processModelUuids.stream()
        .filter(modelUuid -> isAllowedForModel(securityContext, modelUuid))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static boolean isAllowedForModel(SecurityContext securityContext, String processModelUuid) {
    // A null context or model uuid refuses, even a system administrator, which isAdministrator
    // alone would let through.
    return securityContext != null && processModelUuid != null
        && ProcessModelRoles.isAdministrator(securityContext.getName(), securityContext.isSysAdmin(), processModelUuid);
  }

  /** The uuid of the model of the process, as the process keeps it ({@code pm!uuid}); null for an unknown process. */
  private static String getProcessModelUuid(String processUuid) {
    if (processUuid == null) {
      return null;
    }
    // The model uuid is read from the process's PM domain, under the pm uuid key scoped to the
    // process itself.
    Driver driver = ApplicationContextHolder.getBean(DriverFactory.class).getDriver(DriverConfig.forQueryService());
    Variant modelUuid = driver.getKeyValuePairs(processUuid, Domain.PM)
        .get(DataProtocolKey.empty().setBase(PropertyVariable.PM_UUID.getId()).setScope(processUuid));
    // A missing key and a null value both give null, which then refuses every user.
    return modelUuid == null || Value.isNull(modelUuid) ? null : (String) modelUuid.getRuntimeValue().getValue();
  }

  /** Throws when the user may not do the action to the processes of the model. */
  public void verifyAuthorizationGivenProcessModelUuid(SecurityContext securityContext, ProcessAction action,
      String processModelUuid) throws AutoscaledProcessAuthorizationException {
    // Unlike isAllowed, a null model uuid still lets a system administrator through here.
    if (securityContext == null
        || !ProcessModelRoles.isAdministrator(securityContext.getName(), securityContext.isSysAdmin(), processModelUuid)) {
      throw new AutoscaledProcessAuthorizationException("User [" + (securityContext == null ? null : securityContext.getName())
          + "] may not " + action + " the processes of process model [" + processModelUuid + "]");
    }
  }
}
