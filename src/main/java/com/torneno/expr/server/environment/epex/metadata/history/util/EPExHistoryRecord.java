package com.torneno.expr.server.environment.epex.metadata.history.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAssignmentEventDroppedException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.process.execution.service.ElasticNodeStatus;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility for creating {@link ImmutableDictionary} representations of {@link EPExHistoryEvent}.
 * {@link #historyEventAsImmutableDictionary} should be used to convert {@link EPExHistoryEvent} into {@link ImmutableDictionary}.
 */
public final class EPExHistoryRecord {
  private static final Logger LOG = Logger.getLogger(EPExHistoryRecord.class);

  public static final String NAME = "name";
  public static final String NODE_RUNTIME_UUID = "nodeRuntimeUuid";
  public static final String PREVIOUS_NODE_RUNTIME_UUID = "previousNodeRuntimeUuid";
  public static final String NODE_DEFINITION_UUID = "nodeDefinitionUuid";
  public static final String TYPE = "type";
  public static final String START_TIME = "startTime";
  public static final String END_TIME = "endTime";
  public static final String SUBPROCESS_UUID = "subprocessUuid";
  public static final String NODE_SECURITY_CONTEXT_USER_UUID = "nodeSecurityContextUserUuid";
  public static final String UPDATED_PROCESS_VARIABLES = "updatedProcessVariables";
  public static final String ERROR_MESSAGE = "errorMessage";
  public static final String NODE_STATUS = "nodeStatus";
  public static final String IS_INITIALIZATION_RECORD = "isInitializationRecord";
  public static final String ARE_NAMES_DROPPED = "areNamesDropped";


  private EPExHistoryRecord() {
  }

  /**
   * Converts an {@link EPExHistoryEvent} to {@link ImmutableDictionary} for elastic process querying.
   *
   * NB: When making changes to the keys & values of this dictionary, make sure to account for records prior to when
   * the change was made so the query results have consistent data.
   * @param historyEvent history event to convert
   * @param locale locale to use for text localization
   * @param session request session
   * @return {@link ImmutableDictionary} representation of the {@link EPExHistoryEvent} for use in elastic process querying
   */
  public static ImmutableDictionary historyEventAsImmutableDictionary(EPExHistoryEvent historyEvent, Locale locale, Session session) {
    // Every key is always written. Missing data is stored as a typed null rather than left out, so
    // each record has the same shape in queries.
    Map<String, Value> historyRecordAsMap = new HashMap<>();

    historyRecordAsMap.put(NAME, getNameFromHistoryEvent(historyEvent, locale, session));
    historyRecordAsMap.put(NODE_RUNTIME_UUID, Type.STRING.valueOf(historyEvent.nodeRuntimeUuid()));
    historyRecordAsMap.put(PREVIOUS_NODE_RUNTIME_UUID, Type.STRING.valueOf(historyEvent.previousNodeRuntimeUuid()));
    historyRecordAsMap.put(NODE_DEFINITION_UUID, Type.STRING.valueOf(historyEvent.nodeActorDefinitionUuid()));
    historyRecordAsMap.put(TYPE, Type.STRING.valueOf(historyEvent.nodeType()));
    historyRecordAsMap.put(START_TIME, getStartTimeFromHistoryEvent(historyEvent));
    historyRecordAsMap.put(END_TIME, getNodeEndTimeFromHistoryEvent(historyEvent));
    historyRecordAsMap.put(SUBPROCESS_UUID, Type.STRING.valueOf(historyEvent.subprocessUuid()));
    historyRecordAsMap.put(NODE_SECURITY_CONTEXT_USER_UUID, Type.STRING.valueOf(historyEvent.nodeSecurityContextUserUuid()));
    historyRecordAsMap.put(UPDATED_PROCESS_VARIABLES, getUpdatedProcessVariablesFromHistoryEvent(historyEvent));
    historyRecordAsMap.put(ERROR_MESSAGE, Type.STRING.valueOf(historyEvent.errorMessage()));
    historyRecordAsMap.put(NODE_STATUS, getNodeStatusFromHistoryEvent(historyEvent));
    // Outer-actor events are the process-level records, so this flag is true only for them.
    historyRecordAsMap.put(IS_INITIALIZATION_RECORD, Type.getBooleanValue(historyEvent.isOuterActorHistoryEvent()));
    historyRecordAsMap.put(ARE_NAMES_DROPPED, Type.getBooleanValue(historyEvent.state().areNamesDropped()));

    return ImmutableDictionary.of(historyRecordAsMap);
  }

  /**
   * Extract a record name value from the elastic process history event. For process history event,
   * use process display name; for node history event, use node display name.
   */
  private static Value<String> getNameFromHistoryEvent(EPExHistoryEvent historyEvent, Locale locale, Session session) {
    // The process-level name is read directly. A node name has to be rebuilt by replaying its
    // display-name assignments, and that can fail, which gives an empty result.
    Optional<Value> nameValueOptional = historyEvent.isOuterActorHistoryEvent()
        ? historyEvent.state().getProcessPropertyName()
        : rebuildTaskName(historyEvent.state().getTaskPropertyDisplayNameAssignments(), session);

    // An empty name becomes a string-typed null, so NAME is never absent.
    if (nameValueOptional.isEmpty()) {
      return Type.STRING.nullValue();
    }

    String name = EPExBindingsUtil.localize(locale, nameValueOptional.get()).toString();
    return Type.STRING.valueOf(name);
  }

  /**
   * Rebuilds tp!displayName based on historical assignments. Returns Optional.empty() if unable to reconstruct tp!displayName or
   * if it's a null value
   */
  private static Optional<Value> rebuildTaskName(List<EPExHistoryAssignment> assignments, Session session) {
    try {
      // A null node uuid with applyAll true replays every assignment in order, giving the final
      // value.
      Value taskNameVal = EPExProcessVariableBuilder.applyValueAssignments(assignments, null, session, true);
      return taskNameVal.isNull() ? Optional.empty() : Optional.of(taskNameVal);
    } catch (final AutoscaledProcessAssignmentEventDroppedException rebuildException) {
      LOG.debug("tp!display assignment dropped");
      return Optional.empty();
    } catch (Exception e) {
      LOG.error("Unable to reconstruct tp!display", e);
      return Optional.empty();
    }
  }

  /**
   * Extract a record start time value from the elastic process history event. For process history event,
   * use process start time; for node history event, use node start time.
   */
  private static Value<TimestampWithTimezone> getStartTimeFromHistoryEvent(EPExHistoryEvent historyEvent) {
    // The start time comes from the process or the node, chosen by the same outer-actor check as
    // the name.
    Optional<TimestampWithTimezone> startTimeValueOptional = historyEvent.isOuterActorHistoryEvent()
        ? historyEvent.state().getProcessPropertyStartTime()
        : historyEvent.state().getTaskPropertyStartTime();


    if (startTimeValueOptional.isEmpty()) {
      return Type.TIMESTAMP_WITH_TZ.nullValue();
    }

    return Type.TIMESTAMP_WITH_TZ.valueOf(startTimeValueOptional.get());
  }

  /**
   * Extract a record end time value from the elastic process history event. Returns node end time.
   */
  private static Value<TimestampWithTimezone> getNodeEndTimeFromHistoryEvent(EPExHistoryEvent historyEvent) {
    Instant endTimeInstant = historyEvent.nodeEndTimestamp();
    if (endTimeInstant == null) {
      return Type.TIMESTAMP_WITH_TZ.nullValue();
    }

    // Only millisecond precision is kept. An Instant 1.5 ms past a second is stored as 1 ms past
    // it.
    TimestampWithTimezone endTime = new TimestampWithTimezone(Cast.toKTimestamp(endTimeInstant.toEpochMilli()));
    return Type.TIMESTAMP_WITH_TZ.valueOf(endTime);
  }

  /**
   * Extract a node status value from the elastic process history event.
   */
  private static Value<Integer> getNodeStatusFromHistoryEvent(EPExHistoryEvent historyEvent) {
    ElasticNodeStatus nodeStatus = historyEvent.nodeStatus();
    if (nodeStatus == null) {
      return Type.INTEGER.nullValue();
    }

    // The status is stored as its integer code, not its enum name.
    return Type.INTEGER.valueOf(nodeStatus.getCode());
  }

  /**
   * Extract a value of all process variables updated during node execution from the elastic process history event.
   */
  private static Value<String[]> getUpdatedProcessVariablesFromHistoryEvent(EPExHistoryEvent historyEvent) {
    List<String> variablesModified = historyEvent.variablesModified();
    if (variablesModified == null) {
      return Type.LIST_OF_STRING.nullValue();
    }

    // The set removes duplicates, so ["a","b","a"] gives two entries. HashSet order is
    // unspecified, so the array does not follow modification order.
    Set<String> updatedProcessVariables = new HashSet<>(variablesModified);
    return Type.LIST_OF_STRING.valueOf(updatedProcessVariables.toArray(new String[0]));
  }
}
