package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.Domain;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;

import java.util.Locale;
import java.util.Optional;

/** An actor ready to run: its bindings, and the definition of the process it runs in. */
public interface PreparedActor {
  /** Runs the actor. */
  ActorResult eval();

  /** The user the actor runs as. */
  String getUsername();

  Locale getLocale();

  String getActorDefinitionUuid();

  String getRuntimeUuid();

  /** The timeout of the actor's request, or null. */
  Long getTimeout();

  /** The statement at which the actor continues; negative when it starts. */
  default int getContinueAt() {
    // -1 by default, so an actor starts at its first statement unless it overrides this.
    return -1;
  }

  Optional<String> getParentRuntimeUuid();

  Optional<String> getParentDefinitionUuid();

  /** The actor's bindings, or null when it has none. */
  EPExBindings getBindings();

  /** The builder of the history event that the actor's node produces, when history is kept. */
  Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder();

  /**
   * The actor's bindings, or for an actor without bindings of its own (an action, a K process) the
   * bindings of the process it runs in, made from the deployment's scope store; empty when the actor
   * runs in no process.
   */
  default Optional<EPExBindings> getOrCreateBindings(ActorRequestEvaluable actorRequestEvaluable,
      DeploymentInstance deploymentInstance, DriverAccess driverAccess) {
    // The actor's own bindings come first. The scope store is used only when it has none.
    EPExBindings bindings = getBindings();
    if (bindings != null) {
      return Optional.of(bindings);
    }
    Optional<String> processUuid = getParentRuntimeUuid();
    Optional<String> modelUuid = getParentDefinitionUuid();
    // Both ids and a deployment are required. driverAccess may be null and is passed on as empty.
    if (processUuid.isEmpty() || modelUuid.isEmpty() || deploymentInstance == null) {
      return Optional.empty();
    }
    // A null from the scope store gives empty.
    return Optional.ofNullable(deploymentInstance.getScopeStore().newBindingsViaProcessAndModelInfo(processUuid.get(),
        modelUuid.get(), getLocale(), Domain.PV, Optional.ofNullable(driverAccess)));
  }

  /**
   * The change to its process's count of active actors when the actor ends in an error: the actor's
   * node ends, so one less when the actor runs in a process.
   */
  default int completionActiveCountDeltaOnError() {
    // An actor with no parent definition changes no process's count.
    return getParentDefinitionUuid().isPresent() ? -1 : 0;
  }
}
