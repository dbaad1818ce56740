package com.torneno.expr.server.environment.epex;

import java.util.List;

/** Those of a set of requests (or other providers of actor definitions) that one deployment instance serves. */
public interface DeploymentGroup<T> {
  /**
   * The requests or other providers that this group's deployment instance serves.
   */
  List<T> getActorDefinitionProviders();
}
