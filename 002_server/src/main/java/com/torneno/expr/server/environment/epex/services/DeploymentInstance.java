package com.torneno.expr.server.environment.epex.services;

/** The deployment of an actor: where its bindings are made. */
public interface DeploymentInstance {
  ScopeStore getScopeStore();
}
