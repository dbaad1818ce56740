package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.DeploymentGroup;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.List;

/** The deployed actors. */
public interface Deployment {
  /** The deployment of the actor (or process model) of the uuid. */
  DeploymentInstance ofActor(String actorDefinitionUuid);

  /** Any one of the deployment's instances. */
  DeploymentInstance random();

  /** The requests grouped by the deployment their actors belong to. */
  List<DeploymentGroup<ActorRequestEvaluable>> group(List<ActorRequestEvaluable> actorRequestEvaluables);
}
