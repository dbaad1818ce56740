/*
 * Decides whether a user administers a deployed process model, and whether that model is deployed
 * at all. Both checks look up the model's outer actor definition through the current deployment.
 * For administration, the username is then compared with the username values of the designer and
 * creator annotations.
 */
package com.torneno.expr.server.environment.epex.security;

import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;

import java.util.Optional;

/**
 * Who administers a deployed process model: a system administrator, or the model's designer or
 * creator, as its outer actor definition's {@code designer} and {@code creator} annotations name them.
 */
final class ProcessModelRoles {
  private static final String USERNAME_KEY = "username";

  private ProcessModelRoles() {}

  static boolean isAdministrator(String username, boolean sysAdmin, String processModelUuid) {
    // System administrators pass before any lookup, even when the model uuid is null or not
    // deployed.
    if (sysAdmin) {
      return true;
    }
    if (username == null || processModelUuid == null) {
      return false;
    }
    Optional<ActorDefinition> definition = deployedDefinition(processModelUuid);
    return definition.isPresent()
        && (username.equals(annotatedUsername(definition.get(), ActorAnnotation.DESIGNER))
            || username.equals(annotatedUsername(definition.get(), ActorAnnotation.CREATOR)));
  }

  static boolean isDeployed(String processModelUuid) {
    return processModelUuid != null && deployedDefinition(processModelUuid).isPresent();
  }

  private static Optional<ActorDefinition> deployedDefinition(String processModelUuid) {
    // Any runtime failure in the deployment lookup counts as not deployed, so the callers deny
    // access rather than throw.
    try {
      return Optional.ofNullable(DeploymentProvider.get().getDeployment().ofActor(processModelUuid)
          .getActorDefinitionStore().getActorDefinition(processModelUuid));
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }

  private static String annotatedUsername(ActorDefinition definition, ActorAnnotation annotation) {
    Optional<Value> username = definition.getAnnotationValue(annotation, USERNAME_KEY);
    // An absent or null annotation value yields null. Null never equals a username, so that
    // annotation grants nothing.
    return username.isPresent() && !username.get().isNull() ? (String) username.get().getValue() : null;
  }
}
