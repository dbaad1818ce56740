/*
 * Implements the "cleanup" system process, which deletes a process runtime's scope and children
 * and stops its control-signal broadcast. execute reads the runtime UUID, definition UUID, delete
 * config and suffix through the parameter retriever. prepare checks them and builds a Preparation
 * holding everything the side effects need, and those side effects run only afterwards. When
 * either UUID is missing, no side effects run, but metrics are still recorded and the terminate
 * event configuration is returned in every case. The static cleanup overload also looks up the
 * child actor definitions and falls back to an empty list when that lookup fails.
 */
package com.torneno.expr.server.environment.epex.systemprocess;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationTriggered;
import com.torneno.expr.server.environment.epex.events.EventType;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactoryImpl;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.metrics.SystemProcessMetricsCollector;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.Deployment;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

public class Cleanup implements SystemProcess {

  private static final Logger LOG = Logger.getLogger(Cleanup.class);

  public static final String NAME = "cleanup";

  /**
   * Parameter ids that prepare passes to the parameter retriever to read its inputs.
   */
  public static final Id RUNTIME_UUID = new Id("runtimeUuid");
  public static final Id DEF_UUID = new Id("definitionUuid");
  public static final Id DELETE_CONFIG = new Id("deleteConfig");
  public static final Id SUFFIX = new Id("suffix");

  /**
   * One shared, stateless configuration with an empty dictionary, returned from every execute
   * call.
   */
  public static final EventConfigurationTriggered EVENT_CONFIG_TERMINATE = new EventConfigurationTriggered(
      EventType.TERMINATE,
      ImmutableDictionary.empty(),
      new ActorRequestEvaluableContinuationFactoryImpl());

  /**
   * Resolves the deployment instance for a definition UUID in the private cleanup overload.
   */
  private final Deployment deployment;

  public Cleanup(Deployment deployment) {
    this.deployment = deployment;
  }

  /**
   * Creates a cleanup with the default deployment
   * @see DeploymentProvider
   */
  public Cleanup() {
    // The default deployment is resolved once, at construction; SystemProcessRegistry's static
    // initializer builds its instance this way.
    this(DeploymentProvider.get().getDeployment());
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public EventConfiguration execute(
      ActorRequestEvaluable thisActorRequestEvaluable,
      DeploymentInstance deploymentInstance,
      DriverAccess driverAccess,
      ControlSignalManager controlSignalManager,
      String username,
      ImmutableDictionary params,
      Function<Id, Value> parameterRetriever,
      ActorFrameStack stack,
      int depth,
      Optional<Integer> partition
  ) {
    // The deploymentInstance argument is not used here; the instance comes from this object's
    // deployment inside cleanup.
    Optional<Preparation> preparation = prepare(
        driverAccess,
        controlSignalManager,
        username,
        params,
        parameterRetriever
    );
    // Executes all side effects
    preparation.ifPresent(Preparation::executeSideEffects);
    // Recorded whether or not a Preparation was produced.
    recordCleanupMetrics();
    return EVENT_CONFIG_TERMINATE;
  }

  /**
   * Takes all inputs from the parameters, computes any changes that need to be made and writes these to a
   * {@link Preparation} object.
   *
   * Do not modify the 'driverAccess' here, all 'cleanup' actions affecting it should be
   * configured in {@link Preparation#executeSideEffects()}.
   * @param driverAccess DriverAccess used by the side effects of the cleanup
   * @param username of user who triggered cleanup
   * @return A optional of type {@link Preparation} containing prepared cleanup data. Will be empty if cleanup data is
   * missing or insufficient.
   */
  protected Optional<Preparation> prepare(DriverAccess driverAccess,
                                          ControlSignalManager controlSignalManager,
                                          String username,
                                          ImmutableDictionary params,
                                          Function<Id, Value> parameterRetriever) {
    Value defValue = parameterRetriever.apply(DEF_UUID);
    Value uuidValue = parameterRetriever.apply(RUNTIME_UUID);
    Value deleteConfigValue = parameterRetriever.apply(DELETE_CONFIG);
    Value suffixValue = parameterRetriever.apply(SUFFIX);

    // Both UUIDs must be present and non-null values. The delete config and suffix are optional,
    // and a missing suffix stays null.
    if (uuidValue != null && !uuidValue.isNull() && defValue != null && !defValue.isNull()) {
      final String cleanupRuntimeUuid = uuidValue.toString(DefaultSession.getDefaultSession());
      final String defUuid = defValue.toString(DefaultSession.getDefaultSession());
      DeleteConfig deleteConfig = DeleteConfig.fromValue(deleteConfigValue);
      String suffix = null;
      if (suffixValue != null && !suffixValue.isNull()) {
        // The cast throws ClassCastException if the suffix value does not hold a String.
        suffix = (String) suffixValue.getValue();
      }

      Preparation preparation = cleanup(driverAccess, controlSignalManager, defUuid, suffix, cleanupRuntimeUuid, deleteConfig);
      return Optional.of(preparation);
    } else {
      return Optional.empty();
    }
  }

  private Preparation cleanup(
      DriverAccess parentDriverAccess,
      ControlSignalManager controlSignalManager,
      String actorDefinitionUuid,
      String suffix,
      String runtimeUuid,
      DeleteConfig deleteConfig
  ) {
    return cleanup(deployment.ofActor(actorDefinitionUuid), parentDriverAccess, controlSignalManager, actorDefinitionUuid, suffix, runtimeUuid, deleteConfig);
  }

  private static void recordCleanupMetrics() {
    SystemProcessMetricsCollector.METRICS_COLLECTOR.recordProcessCleanup();
  }

  public static Preparation cleanup(
      DeploymentInstance deploymentInstance,
      DriverAccess parentDriverAccess,
      ControlSignalManager controlSignalManager,
      String actorDefinitionUuid,
      String suffix,
      String runtimeUuid,
      DeleteConfig deleteConfig
  ) {
    ActorDefinitionStore actorDefinitionStore = deploymentInstance.getActorDefinitionStore();
    // Example: definition "abc" with suffix "_v2" looks up "abc_v2"; a null or empty suffix looks
    // up "abc". The runtime UUID is never suffixed.
    String definitionUuid = suffix != null && !suffix.isEmpty() ? actorDefinitionUuid + suffix : actorDefinitionUuid;
    List<String> childDefinitions;
    try {
      ActorDefinition actorDefinition = actorDefinitionStore.getActorDefinition(definitionUuid);
      childDefinitions = actorDefinition.getChildActorDefinitionUuid();
      // This is here to prevent a null pointer exception if the definition provides a null list of child definitions
      if (childDefinitions == null) {
        childDefinitions = new ArrayList<>();
      }
    } catch (Exception e) {
      LOG.error("Cannot determine children of ActorDefinition [" + definitionUuid + "] (may be deleted) for runtime UUID [" + runtimeUuid + "], so cannot clean its children",
          e);
      childDefinitions = new ArrayList<>();
    }
    return new Preparation(
        parentDriverAccess,
        controlSignalManager,
        runtimeUuid,
        childDefinitions,
        deleteConfig
    );
  }

  /**
   * An object for storing data needed for cleanup.
   */
  public static class Preparation {
    /**
     * Fields are package-private and set once in the constructor; the list is stored as given, not
     * copied.
     */
    final DriverAccess driverAccess;

    final String runtimeUuid;

    final List<String> childDefinitions;

    final DeleteConfig deleteConfig;

    final ControlSignalManager controlSignalManager;

    public Preparation(
        DriverAccess driverAccess,
        ControlSignalManager controlSignalManager,
        String runtimeUuid,
        List<String> childDefinitions,
        DeleteConfig deleteConfig
    ) {
      this.driverAccess = driverAccess;
      this.runtimeUuid = runtimeUuid;
      this.childDefinitions = childDefinitions;
      this.deleteConfig = deleteConfig;
      this.controlSignalManager = controlSignalManager;
    }

    /**
     * Deletes the runtime's scope and its children under the delete config, then tears down that
     * runtime's control channel; both steps use the same runtime UUID.
     */
    public void executeSideEffects() {
      driverAccess.deleteScopeAndChildren(runtimeUuid, deleteConfig);
      ControlDomain controlDomain = ControlDomain.forProcess(runtimeUuid);
      // stopBroadcast is called only when a signal exists for this process domain.
      Optional<ControlSignal> controlSignals = controlSignalManager.getProcessSignal(controlDomain);
      // Cleanup control signal channel
      if (controlSignals.isPresent()) {
        controlSignalManager.stopBroadcast(controlDomain);
      }
    }

    public DriverAccess getDriverAccess() {
      return driverAccess;
    }

    public String getRuntimeUuid() {
      return runtimeUuid;
    }

    public List<String> getChildDefinitions() {
      return childDefinitions;
    }

    public DeleteConfig getDeleteConfig() {
      return deleteConfig;
    }
  }
}
