/*
 * Resolves, while it is being built, the actor definitions that expression evaluation needs and
 * the runtime scopes they belong to, then exposes them through plain getters. Each constructor
 * finds the deployment for a definition UUID through the process-wide deployment provider and
 * reads the definition from that deployment's store. The list-based constructors walk their input
 * in order and make the first resolved definition and its runtime scope the current pair. The
 * single-scope constructors make their one pair current. After construction the object holds no
 * further logic.
 */
package com.torneno.expr.server.environment.epex.binding;

import static com.torneno.expr.server.environment.epex.EPExPreconditions.checkArgument;
import static com.torneno.expr.server.environment.epex.EPExPreconditions.requireNonNullEPEx;
import static java.util.Objects.requireNonNull;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionImpl;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Initializes the EPEx process engine with the Actor Definitions required for evaluation.
 */
class EPExBindingsInitializer {

  /**
   * Separates a runtime UUID from an optional trailing definition part; only the last occurrence
   * is used when splitting.
   */
  public static final char DEFINITION_SCOPE_CHAR = ':';
  /**
   * Filled in input order. In the runtime-UUID list constructor it can hold more entries than
   * actorDefinitions, because a scope is recorded before its definition lookup may skip it.
   */
  private final List<String> runtimeScopes = new ArrayList<>();
  private final List<ActorDefinition> actorDefinitions = new ArrayList<>();

  /**
   * Always the first definition added to actorDefinitions, paired with currentRuntimeScope.
   */
  private final ActorDefinition currentActorDefinition;
  private final String currentRuntimeScope;

  public EPExBindingsInitializer(DriverAccess driverAccess, List<String> runtimeUuids) {
    requireNonNull(driverAccess, "Non-null driverAccess required.");
    requireNonNull(runtimeUuids, "Non-null runtimeUuids required.");

    requireNonEmptyRuntimeUuids(runtimeUuids);

    // init marks the first resolved definition; the pair is set once and later entries never
    // replace it.
    boolean init = true;
    Pair<ActorDefinition, String> definitionAndRuntimeScope = null;
    for (String runtimeUuidWithOptionalDefinitionUuid : runtimeUuids) {
      // Only the stripped form goes into the scope list, while the definition lookup below still
      // receives the full string with its definition part.
      String runtimeUuid = removeOptionalDefinitionScope(runtimeUuidWithOptionalDefinitionUuid);
      if (Strings.isNullOrEmpty(runtimeUuid)) {
        continue;
      }
      runtimeScopes.add(runtimeUuid);
      // The last argument is true only while the scope just added is the first one kept.
      String actorDefinitionUuid = EPExBindingsUtil.getDefinitionViaRuntimeScope(
          driverAccess, runtimeUuidWithOptionalDefinitionUuid, runtimeScopes.size() == 1);
      // An empty result skips this entry but leaves its runtime scope recorded.
      if (Strings.isNullOrEmpty(actorDefinitionUuid)) {
        continue;
      }
      DeploymentInstance deploymentInstance = getDeploymentInstance(actorDefinitionUuid);
      // Throws through the EPEx null check when the deployment's store has no definition for this
      // UUID.
      ActorDefinition actorDefinition = requireActorDefinition(deploymentInstance, actorDefinitionUuid);
      actorDefinitions.add(actorDefinition);
      if (init) {
        definitionAndRuntimeScope = Pair.of(actorDefinition, runtimeUuid);
        init = false;
      }
    }

    // Fails when every entry was skipped. Passing here also means the pair below was set, because
    // adding the first definition always sets it.
    requireNonEmpty(actorDefinitions);

    currentActorDefinition = definitionAndRuntimeScope.getLeft();
    currentRuntimeScope = definitionAndRuntimeScope.getRight();
  }

  /**
   * The version string is appended before delegating, so the two-string constructor receives a
   * fully versioned UUID.
   */
  public EPExBindingsInitializer(String processRuntimeUuid, String actorDefinitionUuid, String version) {
    this(processRuntimeUuid, actorDefinitionUuid + EPExBindingsUtil.getVersionString(version));
  }

  /**
   * Given a process or actor runtime UUID and an already derived actor definition UUID,
   * initializes the EPEx process engine for the given process or actor.
   *
   * NOTE: the actor definition UUID is used as given, so any version must already be
   * included in it.
   */
  public EPExBindingsInitializer(String processRuntimeUuid, String actorDefinitionUuid) {
    runtimeScopes.add(processRuntimeUuid);
    DeploymentInstance deploymentInstance = getDeploymentInstance(actorDefinitionUuid);
    ActorDefinition actorDefinition = requireActorDefinition(deploymentInstance, actorDefinitionUuid);
    actorDefinitions.add(actorDefinition);
    currentActorDefinition = actorDefinition;
    currentRuntimeScope = processRuntimeUuid;
  }

  /**
   * Given a process or actor runtime UUID, initializes the EPEx process engine for the given
   * process or actor.
   *
   * The pm_version will be resolved, and using this, the actor definition UUID will be derived.
   */
  public EPExBindingsInitializer(DriverAccess driverAccess, String processRuntimeUuid) {
    runtimeScopes.add(processRuntimeUuid);
    String actorDefinitionUuid = EPExBindingsUtil.getDefinitionViaRuntimeScope(
        driverAccess, processRuntimeUuid, true);

    // Reads the outer actor's PM version property through the driver; a null value leaves the
    // definition UUID unversioned.
    DataProtocolKey versionDataProtocolKey = EPExBindingsUtil
        .generateDataProtocolKeyOuterActor(processRuntimeUuid, PropertyVariable.PM_VERSION.getId());
    Value versionValue = driverAccess.selectValue(Type.STRING, versionDataProtocolKey);

    String actorDefinitionUuidWithVersion = versionValue.isNull()
        ? actorDefinitionUuid
        : actorDefinitionUuid + EPExBindingsUtil.getVersionString((String) versionValue.getValue());

    DeploymentInstance deploymentInstance = getDeploymentInstance(actorDefinitionUuidWithVersion);
    ActorDefinition actorDefinition = requireActorDefinition(
        deploymentInstance, actorDefinitionUuidWithVersion);
    actorDefinitions.add(actorDefinition);
    currentActorDefinition = actorDefinition;
    currentRuntimeScope = processRuntimeUuid;
  }

  public EPExBindingsInitializer(List<ActorFrame> dataFrameScopes) {
    requireNonNull(dataFrameScopes, "Non-null dataFrameScopes required.");
    // Together with the loop this guarantees the pair below is set: there is at least one
    // iteration, and each one either adds a definition or throws.
    checkArgument(!dataFrameScopes.isEmpty(), "No frames provided.");

    boolean init = true;
    Pair<ActorDefinition, String> definitionAndRuntimeScope = null;
    for (ActorFrame dataFrame : dataFrameScopes) {
      // A non-empty frame suffix is appended unchanged to form the versioned definition UUID.
      String version = dataFrame.getSuffix();
      String actorDefinitionUuid = Strings.isNullOrEmpty(version)
          ? dataFrame.getActorDefinitionUuid()
          : dataFrame.getActorDefinitionUuid() + version;
      DeploymentInstance deploymentInstance = getDeploymentInstance(actorDefinitionUuid);
      // K-continuation frames skip the store lookup and always take the null branch.
      ActorDefinition actorDefinition = dataFrame.isKContinuation() ? null :
          deploymentInstance.getActorDefinitionStore().getActorDefinition(actorDefinitionUuid);
      if (actorDefinition == null) {
        // A missing definition is accepted only for call frames without exposed data; those frames
        // receive a minimal definition instead.
        if (!dataFrame.isCallFrameWithoutDataExposed()) throw new AutoscaledProcessNullArgumentRuntimeException("ActorDefinition for [" + actorDefinitionUuid + "]");
        actorDefinition = createActorDefinition(actorDefinitionUuid);
      }
      actorDefinitions.add(actorDefinition);
      String runtimeUuid = dataFrame.getRuntimeScopeUuid();
      runtimeScopes.add(runtimeUuid);
      if (init) {
        definitionAndRuntimeScope = Pair.of(actorDefinition, runtimeUuid);
        init = false;
      }
    }

    currentActorDefinition = definitionAndRuntimeScope.getLeft();
    currentRuntimeScope = definitionAndRuntimeScope.getRight();
  }

  /**
   * Returns null and empty input unchanged; otherwise cuts at the last DEFINITION_SCOPE_CHAR, so
   * "a:b:c" gives "a:b", "r1" stays "r1", and ":d1" gives an empty string that the caller skips.
   */
  private static String removeOptionalDefinitionScope(String uuid) {
    if (uuid == null || uuid.length() == 0) {
      return uuid;
    }
    int index = uuid.lastIndexOf(DEFINITION_SCOPE_CHAR);
    return (index >= 0) ? uuid.substring(0, index) : uuid;
  }

  private static void requireNonEmptyRuntimeUuids(List<String> runtimeUuids) {
    int length = runtimeUuids.size();
    checkArgument(length > 0, "No runtimeUuids provided");
  }

  private static ActorDefinition requireActorDefinition(
      DeploymentInstance deploymentInstance, String actorDefinitionUuid) {
    ActorDefinition actorDefinition = deploymentInstance.getActorDefinitionStore()
        .getActorDefinition(actorDefinitionUuid);
    requireNonNullEPEx(
        actorDefinition, "ActorDefinition for [" + actorDefinitionUuid + "]");
    return actorDefinition;
  }

  private static void requireNonEmpty(List<ActorDefinition> actorDefinitions) {
    checkArgument(!actorDefinitions.isEmpty(), "ActorDefinition not available");
  }

  /**
   * Asks the process-wide deployment provider for the deployment holding this actor definition;
   * called once for each definition looked up.
   */
  private static DeploymentInstance getDeploymentInstance(String actorDefinitionUuid) {
    return DeploymentProvider.get().getDeployment().ofActor(actorDefinitionUuid);
  }

  /**
   * Builds a minimal definition for the UUID with an empty annotation list, an empty string, no
   * trees, a PV-domain static scope keyed by the UUID and an empty Optional.
   */
  private static ActorDefinition createActorDefinition(String actorDefinitionUuid) {
    return new ActorDefinitionImpl(actorDefinitionUuid, AnnotationList.valueOf(), "", null, null, null, false, new Tree[0],
            new StaticScope.Builder(Domain.PV, actorDefinitionUuid).build(), Optional.empty(), null);
  }

  /**
   * Returns the internal list itself, so changes made by the caller alter this object's state;
   * getActorDefinitions behaves the same way.
   */
  public List<String> getRuntimeScopes() {
    return runtimeScopes;
  }

  public List<ActorDefinition> getActorDefinitions() {
    return actorDefinitions;
  }

  public ActorDefinition getCurrentActorDefinition() {
    return currentActorDefinition;
  }

  public String getCurrentRuntimeScope() {
    return currentRuntimeScope;
  }
}
