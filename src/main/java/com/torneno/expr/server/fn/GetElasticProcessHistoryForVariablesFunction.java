/*
 * Resolves the three arguments (a process runtime UUID, a list of variable names and an end
 * timestamp) and asks the history service for the matching history events. The per-variable
 * assignment lists found in those events are merged into one map keyed by variable name. That map
 * is then converted, in three nested steps, into a script map from variable name to a list of
 * assignment maps.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryService;
import com.torneno.rdbms.ImmutableDictionaryBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A function that returns the variable update history for a subset of
 * requested variables. The function takes an end timestamp that is inclusive,
 * which is passed to the history service one millisecond later.
 */
public class GetElasticProcessHistoryForVariablesFunction extends Function {

  private static final String FN_NAME = "getElasticProcessVariableHistory";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Positional order matters: eval reads value[0], value[1] and value[2] in this order.
   */
  private static final String[] KEYWORDS = new String[] {"processRuntimeUuid", "variablesModified", "endTimestampInclusive"};
  /**
   * These keys are paired by position with the array built in convertPvAssignmentToValue, so both
   * must change together.
   */
  private static final String[] PV_HISTORY_EVENT_KEYS = new String[] {"operator", "indices", "assignmentValue", "nodeRuntimeUuid", "declaredTypeId", "isDropped"};

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  private final ElasticProcessHistoryService elasticProcessHistoryService;

  public GetElasticProcessHistoryForVariablesFunction(ElasticProcessHistoryService elasticProcessHistoryService) {
    this.elasticProcessHistoryService = elasticProcessHistoryService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly three arguments are required.
    check(value, KEYWORDS.length, KEYWORDS.length);
    Session session = context.getSession();
    String processRuntimeUuid = (String) Type.STRING.castStorage(value[0], session);
    String[] variables = (String[]) Type.LIST_OF_STRING.castStorage(value[1], session);

    // The script timestamp is cast to its Double storage form; Cast.toJavaTimestamp converts that
    // to epoch milliseconds.
    double kTimestamp = (Double) Type.TIMESTAMP.cast(value[2], session).getValue();
    // For example, an inclusive end of 1000 ms since epoch is passed to the service as 1001 ms.
    Instant instantTimestamp = Instant.ofEpochMilli(Cast.toJavaTimestamp(kTimestamp)).plusMillis(1);

    // List.of rejects null elements, so a null entry among the variable names raises
    // NullPointerException.
    List<EPExHistoryEvent> pvHistoryEvents = elasticProcessHistoryService.getHistoryEventsForProcessVariables(processRuntimeUuid, List.of(variables), instantTimestamp);

    Map<String, List<EPExHistoryAssignment>> pvNameToAssignmentsMap = getPvNameToAssignmentsMap(pvHistoryEvents);

    return convertPvMapToValue(pvNameToAssignmentsMap);
  }

  /**
   * Returns a map where each key is a variable that was modified in the history
   * events, and each value a list of assignments made to that variable
   */
  protected static Map<String, List<EPExHistoryAssignment>> getPvNameToAssignmentsMap(List<EPExHistoryEvent> pvHistoryEvents) {
    // Events are walked in list order, and each event's list is appended whole. As a result, a
    // variable's assignments stay ordered by event and then by their position within each event.
    Map<String, List<EPExHistoryAssignment>> pvNameToAssignmentsMap = new HashMap<>();
    for (EPExHistoryEvent event : pvHistoryEvents) {
      // An event with no variable assignments contributes nothing. A requested variable that never
      // appears in any event is therefore absent from the result rather than mapped to an empty
      // list.
      event.state().getProcessVariableAssignments()
          .ifPresent(pvAssignments -> pvAssignments.forEach(
              (pvName, pvAssignmentList) -> pvNameToAssignmentsMap.computeIfAbsent(pvName, k -> new ArrayList<EPExHistoryAssignment>())
                  .addAll(pvAssignmentList)));
    }

    return pvNameToAssignmentsMap;
  }

  private Value convertPvMapToValue(Map<String, List<EPExHistoryAssignment>> pvNameToAssignmentList) {
    // HashMap iteration order is unspecified, so the key order of the returned map is not tied to
    // the request order.
    String[] pvNames = pvNameToAssignmentList.keySet().toArray(new String[0]);

    ImmutableDictionaryBuilder immutableDictionaryBuilder = ImmutableDictionaryBuilder.builder();
    for (String pvName : pvNames) {
      immutableDictionaryBuilder.put(pvName, convertPvAssignmentsToValue(pvNameToAssignmentList.get(pvName)));
    }

    return Type.MAP.valueOf(immutableDictionaryBuilder.build());
  }

  private Value convertPvAssignmentsToValue(List<EPExHistoryAssignment> epexHistoryAssignments) {
    // The list is converted one-to-one, so the output list keeps the merged assignment order.
    Value[] convertedAssignments = new Value[epexHistoryAssignments.size()];
    for (int i = 0; i < epexHistoryAssignments.size(); i++) {
      convertedAssignments[i] = convertPvAssignmentToValue(epexHistoryAssignments.get(i));
    }
    return  Type.LIST.valueOf(convertedAssignments);
  }

  private Value convertPvAssignmentToValue(EPExHistoryAssignment assignment) {
    // The assignment value is passed through as-is. The declared type id is narrowed to int, and
    // the dropped flag is encoded as 1 or 0 for the boolean value.
    Value[] pvAssignmentValues = new Value[] {
          Type.STRING.valueOf(assignment.getOperator()),
          Type.LIST.valueOf(assignment.getIndices()),
          assignment.getVal(),
          Type.STRING.valueOf(assignment.getNodeRuntimeUuid()),
          Type.INTEGER.valueOf((int) assignment.getDeclaredTypeId()),
          Type.BOOLEAN.valueOf(assignment.isDropped() ? 1 : 0)

      };
    return Type.MAP.valueOf(new ImmutableDictionary(PV_HISTORY_EVENT_KEYS, pvAssignmentValues));
  }
}
