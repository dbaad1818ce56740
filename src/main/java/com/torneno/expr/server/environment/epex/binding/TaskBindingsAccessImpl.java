/*
 * Reads and writes task properties for one node running inside an outer actor, through the
 * DriverAccess taken from the given bindings. Each property key combines the outer actor runtime
 * UUID, the current runtime scope, the current actor definition UUID and a static property name,
 * so repeated calls address the same stored values. Setting a status records the node's own status
 * code and then updates a per-outer-actor dictionary that counts instances per status for each
 * node definition. That update reads, changes and writes back one stored dictionary.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.metadata.ActorErrorInformation;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.suiteapi.common.LocaleString;

import java.util.Objects;
import java.util.UUID;

public class TaskBindingsAccessImpl implements TaskBindingsAccess {
  /**
   * Base key of the status-count dictionary; updateNodeStatusMap scopes it by the outer actor
   * runtime UUID alone, so one dictionary holds counts for every node definition under that actor.
   */
  private static final DataProtocolKey PP_NODE_STATUSES_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_NODE_STATUSES);

  private static final String SPSS_ANNOTATION_NAME = "Start Process";
  private static final String SPSS4_ANNOTATION_NAME = "Start Process 4";

  private final transient DriverAccess driverAccess;
  private final UUID outerActorRuntimeUuid;
  private final String currentRuntimeScope;
  private final transient ActorDefinition currentActorDefinition;

  /**
   * The runtime scope and actor definition are read from the bindings once, here, so this object
   * keeps addressing the node that was current at construction. A null bindings or outer UUID
   * fails at once with NullPointerException.
   */
  public TaskBindingsAccessImpl(final EPExBindings bindings, final UUID outerActorRuntimeUuid) {
    Objects.requireNonNull(bindings);
    driverAccess = bindings.getDriverAccess();
    this.outerActorRuntimeUuid = Objects.requireNonNull(outerActorRuntimeUuid);
    currentRuntimeScope = bindings.getCurrentRuntimeScope();
    currentActorDefinition = bindings.getCurrentActorDefinition();
  }

  @Override
  public LocaleString getActorDisplayName() {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, currentActorDefinition.getUuid(), StaticScope.TP_DISPLAY_NAME);
    Value actorNameValue = driverAccess.selectValue(Type.LOCALE_STRING, dataProtocolKey);
    // Null when no display name is stored; otherwise the value is cast to LocaleString.
    return actorNameValue != null ? (LocaleString) actorNameValue.getValue() : null;
  }

  /**
   * Sets node instance error
   * The stored value is a dictionary containing the following information:
   *  - nodeInstanceName (locale string)
   *  - error (string)
   *  - errorTs (timestamp)
   * @param actorError representation of actor error
   */
  @Override
  public void setNodeError(final ActorErrorInformation actorError) {
    // This key leaves out the actor definition UUID, so the error is stored per outer actor and
    // runtime scope, not per node definition.
    DataProtocolKey nodeInstanceErrorKey = EPExBindingsUtil.generateDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, StaticScope.EP_NODE_ERROR);

    // occurredTs goes through Cast.toKTimestamp before it is wrapped as a TIMESTAMP value.
    ImmutableDictionary errorInfoMap = ImmutableDictionary.of(
      "nodeInstanceName", Type.LOCALE_STRING.valueOf(actorError.actorName()),
      "error", Type.STRING.valueOf(actorError.errorMsg()),
      "errorTs", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(actorError.occurredTs()))
    );
    driverAccess.updateValue(
        nodeInstanceErrorKey,
        Type.MAP,
        Type.MAP.valueOf(errorInfoMap),
        AnnotationList.valueOf());
  }

  /**
   * Sets Visited node present status
   * TP$Status = the node status code. see {@link ElasticNodeStatus}
   * Updates the PP$NodeStatuses Map with the new status.
   * @param status  ElasticNodeStatus code type
   */
  @Override
  public void setNodeStatus(final ElasticNodeStatus status) {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, currentActorDefinition.getUuid(), StaticScope.TP_STATUS);
    driverAccess.insertValue(
        dataProtocolKey,
        Type.INTEGER,
        Type.INTEGER.valueOf(status.getCode()),
        null);
    // The node's own status is inserted first, then the shared count dictionary is updated.
    updateNodeStatusMap(status);
  }

  /**
   * Updates PP$NodeStatuses
   * Map of node definition UUID -> Statuses (Map)
   * Statuses (Map) = status code (String) -> number of instances (Integer)
   * @param status  the new status of the current node
   */
  private void updateNodeStatusMap(final ElasticNodeStatus status) {
    DataProtocolKey dataProtocolKey = PP_NODE_STATUSES_BASE.setScope(outerActorRuntimeUuid);
    String nodeDefinitionUuid = currentActorDefinition.getUuid();
    ImmutableDictionary statusToInstanceCountMap = ImmutableDictionary.empty();
    Value nodeDefinitionToStatusesMapValue = driverAccess
        .selectValue(Type.MAP, dataProtocolKey);
    ImmutableDictionary nodeDefinitionToStatusesMap;
    // A missing outer dictionary, or a node definition with no entry, starts from an empty count
    // dictionary, so the first status recorded for a node gets a count of 1.
    if (Value.isNull(nodeDefinitionToStatusesMapValue)) {
      nodeDefinitionToStatusesMap = ImmutableDictionary.empty();
    } else {
      nodeDefinitionToStatusesMap = (ImmutableDictionary) nodeDefinitionToStatusesMapValue.getValue();

      Value storedStatusToInstanceCountMap = nodeDefinitionToStatusesMap.get(nodeDefinitionUuid);
      // if the nodeDefinitionUuid exists
      if (!Value.isNull(storedStatusToInstanceCountMap)) {
        statusToInstanceCountMap = (ImmutableDictionary) storedStatusToInstanceCountMap.getValue();
      }
    }
    // Counts are keyed by the status code turned into a string.
    String statusKey = String.valueOf(status.getCode());
    Value currStatusInstanceCount = statusToInstanceCountMap.get(statusKey);

    // Increase current status map instance count
    if (!Value.isNull(currStatusInstanceCount)) {
      Value incrementedInstanceCount = Type.INTEGER.valueOf(currStatusInstanceCount.intValue()+1);
      statusToInstanceCountMap = statusToInstanceCountMap.set(statusKey, incrementedInstanceCount);
    } else {
      statusToInstanceCountMap = statusToInstanceCountMap.set(statusKey, Type.INTEGER.valueOf(1));
    }

    // Decrease current running instance count
    if (status != ElasticNodeStatus.NS_RUNNING) {
      String runningStatusKey = String.valueOf(ElasticNodeStatus.NS_RUNNING.getCode());
      Value runningStatusInstanceCount = statusToInstanceCountMap.get(runningStatusKey);
      if (!Value.isNull(runningStatusInstanceCount)) {
        int decrementedCount = runningStatusInstanceCount.intValue() - 1;
        if (decrementedCount <= 0) {
          statusToInstanceCountMap = statusToInstanceCountMap.delete(runningStatusKey);
        } else {
          statusToInstanceCountMap = statusToInstanceCountMap
              .set(runningStatusKey, Type.INTEGER.valueOf(decrementedCount));
        }
      }
    }

    // The node's new counts replace its entry in the outer dictionary read above, so other node
    // definitions' entries carry over, and the whole dictionary is written back with updateValue.
    ImmutableDictionary updatedNodeDefinitionToStatusesMap = nodeDefinitionToStatusesMap
        .set(nodeDefinitionUuid, Type.MAP.valueOf(ImmutableDictionary.of(statusToInstanceCountMap)));

    driverAccess.updateValue(dataProtocolKey, Type.MAP,
        Type.MAP.valueOf(ImmutableDictionary.of(updatedNodeDefinitionToStatusesMap)), AnnotationList.valueOf());
  }

  /**
   * Sets Node runtime UUID
   * TP$Incoming = the runtime UUID of the node that came before it
   * @param incomingUuid  a String representing the runtime UUID of the node that came before the current running node
   */
  @Override
  public void setPreviousNodeRuntimeUuid(final String incomingUuid) {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, currentActorDefinition.getUuid(), StaticScope.TP_INCOMING);
    // Stored with insertValue and no annotations, as the status code is;
    // getPreviousNodeRuntimeUuid reads the same TP_INCOMING key.
    driverAccess.insertValue(
        dataProtocolKey,
        Type.STRING,
        Type.STRING.valueOf(incomingUuid),
        null);
  }

  public String getPreviousNodeRuntimeUuid() {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, currentActorDefinition.getUuid(), StaticScope.TP_INCOMING);
    Value<String> incomingNodeUuid = driverAccess.selectValue(Type.STRING, dataProtocolKey);
    // Null when no incoming UUID is stored.
    return Value.isNull(incomingNodeUuid) ? null : incomingNodeUuid.toString();
  }

  /**
   * Time stamp of when the node execution started
   */
  public Value<TimestampWithTimezone> getNodeStartTime() {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, currentActorDefinition.getUuid(), StaticScope.TP_START_TIME);
    // Returns the selected Value as is; unlike the other getters, it does no null handling.
    return driverAccess.selectValue(Type.TIMESTAMP_WITH_TZ, dataProtocolKey);
  }

  @Override
  public Integer getNodeStatus() {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(outerActorRuntimeUuid.toString(), currentRuntimeScope, currentActorDefinition.getUuid(), StaticScope.TP_STATUS);
    Value<Integer> nodeStatus = driverAccess.selectValue(Type.INTEGER, dataProtocolKey);
    // Null when no status is stored; otherwise the integer code that setNodeStatus wrote.
    return Value.isNull(nodeStatus) ? null : nodeStatus.getValue();
  }
}
