package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;

import java.util.Optional;

/**
 * Where an actor request made by an actor leads, relative to the actor: to one of its own inner actors,
 * to itself or a sibling (another node of the same process), to an action or system process that works on
 * its data, or to another process (a subprocess), which runs outside the actor's process.
 */
final class OutgoingFlowAnalysis {
  private final boolean innerActor;
  private final boolean siblingOrSelf;
  private final boolean subprocess;
  private final boolean systemProcess;
  private final boolean requestExposeData;
  private final Optional<String> overrideSuffix;

  OutgoingFlowAnalysis(Record actorRequest, ActorDefinition actorDefinition, ActorDefinition parentActorDefinition) {
    // Index 1 of the request record holds the requested uuid and index 3 its domain.
    String requestedUuid = (String) actorRequest.getAtIndex(1);
    String provisionalDomain = (String) actorRequest.getAtIndex(3);
    // A null or empty domain means an actor.
    Domain domain = provisionalDomain == null || provisionalDomain.isEmpty() ? Domain.ACTOR
        : Domain.getDomain(provisionalDomain);
    boolean actor = Domain.ACTOR.equals(domain);
    // Inner is decided first, so a uuid that is both a child and a sibling counts as inner.
    this.innerActor = actor && actorDefinition.getChildActorDefinitionUuid().contains(requestedUuid);
    this.siblingOrSelf = actor && !innerActor && (actorDefinition.getUuid().equals(requestedUuid)
        || parentActorDefinition != null && parentActorDefinition.getChildActorDefinitionUuid().contains(requestedUuid));
    // A request for the parent sets none of inner, sibling or subprocess, and gets no override
    // suffix.
    boolean parent = parentActorDefinition != null && parentActorDefinition.getUuid().equals(requestedUuid);
    // Any other actor uuid is taken as another process.
    this.subprocess = actor && !innerActor && !siblingOrSelf && !parent;
    this.systemProcess = Domain.PROCESS.equals(domain);
    // A system process both sees the data and is external.
    this.requestExposeData = Domain.ACTION.equals(domain) || systemProcess;
    // Only requests that stay in the actor's process carry its invocation suffix.
    this.overrideSuffix = innerActor || siblingOrSelf ? actorDefinition.getInvocationSuffix() : Optional.empty();
  }

  /** Whether the request is for an inner actor of the actor, which sees the actor's data. */
  boolean isInnerActor() {
    return innerActor;
  }

  /** Whether the request is for the actor itself or another node of its process. */
  boolean isSiblingOrSelf() {
    return siblingOrSelf;
  }

  /** Whether the request starts another process. */
  boolean isSubprocess() {
    return subprocess;
  }

  /** Whether the request runs outside the actor's process: a subprocess or a system process. */
  boolean isExternal() {
    return subprocess || systemProcess;
  }

  /** Whether the requested action or system process works on the actor's data, so sees it. */
  boolean isRequestExposeData() {
    return requestExposeData;
  }

  /** The version suffix the request is made with when it stays in the actor's process. */
  Optional<String> getOverrideSuffix() {
    return overrideSuffix;
  }
}
