package com.torneno.expr.server.environment.epex.services;

/**
 * The deployment of an actor: the stores of its definitions and bindings, the service that runs its
 * actions, and the ids of the process engine's models it requests.
 */
public interface DeploymentInstance {
  /**
   * Makes the bindings that the deployment's actors evaluate in.
   */
  ScopeStore getScopeStore();

  ActorDefinitionStore getActorDefinitionStore();

  ActionService getActionService();

  ProcessModelUuidIdCache getUuidIdCache();
}
