package com.torneno.expr.server.environment.epex.services;

/** The deployed actors. */
public interface Deployment {
  /** The deployment of the actor (or process model) of the uuid. */
  DeploymentInstance ofActor(String actorDefinitionUuid);
}
