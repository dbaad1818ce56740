package com.torneno.expr.server.environment.epex.systemprocess;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;

import java.util.Optional;
import java.util.function.Function;

/**
 * Describes behavior of a system process.
 */
public interface SystemProcess {
  
  /**
   * The name of the system process.  The name is used to query the registry.
   * Names must be unique; registering a name again replaces the previous system process.
   *
   * @return name
   */
  String getName();

  /**
   * Executes a system process.
   *
   * @param actorRequestEvaluable the request of this system process
   * @param deploymentInstance    the store references to the actor store, process instance store, etc.
   * @param driverAccess          access to driver objects
   * @param controlSignalManager  ControlSignalManager, the interface between the engine and systems controlling processes
   * @param username              the username of the process initiator
   * @param params                the parameters of the request
   * @param parameterRetriever    a function for acquiring actor args
   * @param stack                 The actor frame stack
   * @param depth                 The actor frame stack depth
   * @param partition             The partition, if any
   * @return the event configuration used for handling actor completion
   */
  EventConfiguration execute(ActorRequestEvaluable actorRequestEvaluable,
                             DeploymentInstance deploymentInstance,
                             DriverAccess driverAccess,
                             ControlSignalManager controlSignalManager,
                             String username,
                             ImmutableDictionary params,
                             Function<Id, Value> parameterRetriever,
                             ActorFrameStack stack,
                             int depth,
                             Optional<Integer> partition);

  /**
   * This method is intended to provide the action taken on the parent process for the ActiveCount specific to
   * this process when the completion event is being processed. This is required for specific cases where the process
   * being executed is not the specific one being completed.
   *
   * @param parentDefinitionUuid the parent uuid to match on, so one system process doesn't overwrite another
   * @return count delta when its completion comes back as an error
   */
  default int completionActiveCountDeltaOnError(String parentDefinitionUuid) {
    // Zero means that an error completion of this process leaves the parent's active count
    // unchanged. An override that returns a nonzero delta can compare parentDefinitionUuid with
    // its own parent. This keeps one system process from changing the count kept for another.
    return 0;
  }
  
}
