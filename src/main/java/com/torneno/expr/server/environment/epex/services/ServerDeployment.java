package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.DeploymentGroup;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.List;
import java.util.Objects;

/**
 * The server's deployment: every actor deployed to it shares one deployment instance, the server's
 * scope store, actor definition store, action service and cache of process engine model ids.
 */
public class ServerDeployment implements Deployment {
  private final DeploymentInstance deploymentInstance;

  public ServerDeployment(ScopeStoreProvider scopeStoreProvider, ActorDefinitionStore actorDefinitionStore,
      ActionService actionService) {
    Objects.requireNonNull(scopeStoreProvider);
    Objects.requireNonNull(actorDefinitionStore);
    Objects.requireNonNull(actionService);
    // One cache for the whole server, so an id learned through any actor serves them all.
    ProcessModelUuidIdCache uuidIdCache = new ProcessModelUuidIdCache();
    this.deploymentInstance = new DeploymentInstance() {
      @Override
      public ScopeStore getScopeStore() {
        // Asked on each call rather than held, so the store can be made late, when first needed.
        return scopeStoreProvider.getScopeStore();
      }

      @Override
      public ActorDefinitionStore getActorDefinitionStore() {
        return actorDefinitionStore;
      }

      @Override
      public ActionService getActionService() {
        return actionService;
      }

      @Override
      public ProcessModelUuidIdCache getUuidIdCache() {
        return uuidIdCache;
      }
    };
  }

  @Override
  public DeploymentInstance ofActor(String actorDefinitionUuid) {
    // The same instance for any uuid, including an unknown or null one.
    return deploymentInstance;
  }

  /** The one deployment instance. */
  @Override
  public DeploymentInstance random() {
    return deploymentInstance;
  }

  /** All requests are served by the one deployment instance: one group. */
  @Override
  public List<DeploymentGroup<ActorRequestEvaluable>> group(List<ActorRequestEvaluable> actorRequestEvaluables) {
    // Copied so that later changes to the caller's list do not reach the group. List.copyOf throws
    // on null elements.
    List<ActorRequestEvaluable> requests = List.copyOf(actorRequestEvaluables);
    // No requests give no groups, never one empty group.
    return requests.isEmpty() ? List.of() : List.of(() -> requests);
  }
}
