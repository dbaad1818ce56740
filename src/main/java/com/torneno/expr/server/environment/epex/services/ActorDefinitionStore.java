package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exec.ActorDefinition;

import java.util.Set;

/** The deployed actor definitions, by their uuids (with the version suffix of a published version). */
public interface ActorDefinitionStore {
  /** The definition of the uuid, or null when none is deployed. */
  ActorDefinition getActorDefinition(String actorDefinitionUuid);

  /** Deploys the definition, replacing one of the same uuid. */
  void deploy(ActorDefinition actorDefinition);

  /** The uuids of the outer actor definitions (process models) deployed. */
  Set<String> getAllOuterActorDefinitionUuids();
}
