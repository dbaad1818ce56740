package com.torneno.expr.server.environment.epex.history;

import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.StaticScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The variables a history event records: for each variable assigned during the event (process
 * variables, and the process and task properties that name and time the process and its nodes), its
 * assignments in the order they were made.
 */
public final class EPExHistoryVariableState {
  /**
   * A LinkedHashMap, so iteration follows first assignment; the JSON form, splitting and
   * getProcessVariableAssignments all keep that order.
   */
  private final Map<Id, List<EPExHistoryAssignment>> assignments = new LinkedHashMap<>();

  EPExHistoryVariableState() {}

  /** Records the assignment of the variable. */
  public void addAssignment(EPExHistoryAssignment assignment, Id id) {
    assignments.computeIfAbsent(id, k -> new ArrayList<>()).add(assignment);
  }

  /** The variables with their assignments, in the order they were first assigned. */
  public Map<Id, List<EPExHistoryAssignment>> getAssignments() {
    // The live map: what callers add to it changes this state.
    return assignments;
  }

  /** The process's name (pp!name) as last assigned in the event, when it was and is not null. */
  public Optional<Value> getProcessPropertyName() {
    return lastAssignedValue(StaticScope.PP_NAME);
  }

  /** The process's start time (pp!startTime) as last assigned in the event. */
  public Optional<TimestampWithTimezone> getProcessPropertyStartTime() {
    return lastAssignedValue(StaticScope.PP_START_TIME).map(EPExHistoryVariableState::asTimestampWithTimezone);
  }

  /** The node's start time (tp!startTime) as last assigned in the event. */
  public Optional<TimestampWithTimezone> getTaskPropertyStartTime() {
    return lastAssignedValue(StaticScope.TP_START_TIME).map(EPExHistoryVariableState::asTimestampWithTimezone);
  }

  /** The assignments of the node's display name (tp!display), from its initialization on. */
  public List<EPExHistoryAssignment> getTaskPropertyDisplayNameAssignments() {
    // The live list when the display name was assigned, an immutable empty list otherwise.
    return assignments.getOrDefault(StaticScope.TP_DISPLAY_NAME, List.of());
  }

  /** Whether an assignment of the process's or the node's name was dropped from the event. */
  public boolean areNamesDropped() {
    return hasDroppedAssignment(StaticScope.PP_NAME) || hasDroppedAssignment(StaticScope.TP_DISPLAY_NAME);
  }

  /** The assignments of each process variable by its name; empty when the event assigned none. */
  public Optional<Map<String, List<EPExHistoryAssignment>>> getProcessVariableAssignments() {
    Map<String, List<EPExHistoryAssignment>> byName = new LinkedHashMap<>();
    assignments.forEach((id, list) -> {
      if (id.isDomain(Domain.PV)) {
        byName.put(id.getOriginalKey(), list);
      }
    });
    return byName.isEmpty() ? Optional.empty() : Optional.of(byName);
  }

  /** A copy whose assignments not yet tied to a node are the node's. */
  EPExHistoryVariableState ofNode(String nodeRuntimeUuid) {
    EPExHistoryVariableState copy = new EPExHistoryVariableState();
    // New lists, so appending to the copy leaves this state alone; assignments already tied to a
    // node are shared as they are.
    assignments.forEach((id, list) -> list.forEach(a -> copy.addAssignment(a.ofNode(nodeRuntimeUuid), id)));
    return copy;
  }

  private Optional<Value> lastAssignedValue(Id id) {
    List<EPExHistoryAssignment> list = assignments.get(id);
    if (list == null || list.isEmpty()) {
      return Optional.empty();
    }
    EPExHistoryAssignment last = list.get(list.size() - 1);
    // Only the last assignment decides: a later dropped or null assignment hides an earlier value.
    return last.isDropped() || Value.isNull(last.getVal()) ? Optional.empty() : Optional.of(last.getVal());
  }

  private boolean hasDroppedAssignment(Id id) {
    return assignments.getOrDefault(id, List.of()).stream().anyMatch(EPExHistoryAssignment::isDropped);
  }

  private static TimestampWithTimezone asTimestampWithTimezone(Value value) {
    Object storage = value.getRuntimeValue().getValue();
    // A value not stored as a timestamp is cast to a double and wrapped as one.
    return storage instanceof TimestampWithTimezone timestamp ? timestamp
        : new TimestampWithTimezone(Type.DOUBLE.castStorage(value, com.torneno.core.data.DefaultSession.getDefaultSession()));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EPExHistoryVariableState other && assignments.equals(other.assignments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(assignments);
  }

  @Override
  public String toString() {
    return assignments.toString();
  }
}
