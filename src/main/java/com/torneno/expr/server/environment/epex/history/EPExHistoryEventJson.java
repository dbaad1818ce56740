/*
 * Converts a history event to one JSON object string and back. toJson writes each field under a
 * fixed name, instants as ISO text and event types as enum names, and flattens every variable's
 * assignments into one array whose items carry the variable's domain and name. fromJson reads the
 * same names through a reassembler and regroups the assignments by rebuilt Id. Values and indices
 * pass through typedJson and value as variants, so their type survives the round trip. The names
 * written and read must stay in step.
 */
package com.torneno.expr.server.environment.epex.history;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.process.execution.service.ElasticNodeStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A history event as a JSON object (Gson): its fields by name, times as ISO instants, and its
 * assignments with their values and indices as typed values of the language ({@code Value.toJson}).
 * The form of the metadata topic's records when protobuf serialization is off, and of the local
 * history event log files.
 */
public final class EPExHistoryEventJson {
  private EPExHistoryEventJson() {}

  public static String toJson(EPExHistoryEvent event) {
    JsonObject json = new JsonObject();
    json.addProperty("processRuntimeUuid", event.processRuntimeUuid());
    json.addProperty("outerActorDefinitionUuid", event.outerActorDefinitionUuid());
    json.addProperty("isOuterActorHistoryEvent", event.isOuterActorHistoryEvent());
    json.addProperty("isProcessRequested", event.isProcessRequested());
    json.addProperty("hasProcessCompleted", event.hasProcessCompleted());
    // A null instant leaves the property out rather than writing JSON null, because instant()
    // treats only a missing name as null.
    addInstant(json, "processEnqueueTime", event.processEnqueueTime());
    addInstant(json, "processStartTime", event.processStartTime());
    addInstant(json, "processEndTime", event.processEndTime());
    json.addProperty("nodeRuntimeUuid", event.nodeRuntimeUuid());
    json.addProperty("previousNodeRuntimeUuid", event.previousNodeRuntimeUuid());
    json.addProperty("nodeActorDefinitionUuid", event.nodeActorDefinitionUuid());
    json.addProperty("nodeType", event.nodeType());
    json.addProperty("nodeActivityClassId", event.nodeActivityClassId());
    json.addProperty("subprocessUuid", event.subprocessUuid());
    json.addProperty("subprocessDefinitionUuid", event.subprocessDefinitionUuid());
    json.addProperty("nodeSecurityContextUserUuid", event.nodeSecurityContextUserUuid());
    // The enum name is stored, and fromJson reads it with valueOf, so a stored name that matches
    // no constant makes reading throw.
    json.addProperty("nodeStatus", event.nodeStatus() == null ? null : event.nodeStatus().name());
    addInstant(json, "nodeEndTimestamp", event.nodeEndTimestamp());
    json.addProperty("errorMessage", event.errorMessage());
    addInstant(json, "historyEventTimestamp", event.historyEventTimestamp());
    addInstant(json, "bucketTimestamp", event.bucketTimestamp());
    json.addProperty("eventIndex", event.eventIndex());
    JsonArray types = new JsonArray();
    event.eventTypes().forEach(t -> types.add(t.name()));
    json.add("eventTypes", types);
    // Leaving the key out for null lets fromJson tell a null list (no key) from an empty one
    // (empty array).
    if (event.variablesModified() != null) {
      JsonArray names = new JsonArray();
      event.variablesModified().forEach(names::add);
      json.add("variablesModified", names);
    }
    JsonArray assignments = new JsonArray();
    // Order is the state's map order, then each variable's assignment order; addAssignment in
    // fromJson regroups them in that same order.
    event.state().getAssignments().forEach((id, list) -> list.forEach(a -> assignments.add(assignmentJson(id, a))));
    json.add("assignments", assignments);
    return json.toString();
  }

  public static EPExHistoryEvent fromJson(String text) {
    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
    EPExHistoryEvent.Reassembler r = EPExHistoryEvent.newReassembler();
    // The three booleans and eventIndex are read with get(...).getAsBoolean/getAsInt, so those
    // keys must be present, unlike string and instant fields.
    r.setProcessRuntimeUuid(string(json, "processRuntimeUuid"))
        .setOuterActorDefinitionUuid(string(json, "outerActorDefinitionUuid"))
        .setIsOuterActorHistoryEvent(json.get("isOuterActorHistoryEvent").getAsBoolean())
        .setIsProcessRequested(json.get("isProcessRequested").getAsBoolean())
        .setHasProcessCompleted(json.get("hasProcessCompleted").getAsBoolean())
        .setProcessEnqueueTime(instant(json, "processEnqueueTime"))
        .setProcessStartTime(instant(json, "processStartTime"))
        .setProcessEndTime(instant(json, "processEndTime"))
        .setNodeRuntimeUuid(string(json, "nodeRuntimeUuid"))
        .setPreviousNodeRuntimeUuid(string(json, "previousNodeRuntimeUuid"))
        .setNodeActorDefinitionUuid(string(json, "nodeActorDefinitionUuid"))
        .setNodeType(string(json, "nodeType"))
        .setNodeActivityClassId(string(json, "nodeActivityClassId"))
        .setSubprocessUuid(string(json, "subprocessUuid"))
        .setSubprocessDefinitionUuid(string(json, "subprocessDefinitionUuid"))
        .setNodeSecurityContextUserUuid(string(json, "nodeSecurityContextUserUuid"))
        .setNodeStatus(string(json, "nodeStatus") == null ? null : ElasticNodeStatus.valueOf(string(json, "nodeStatus")))
        .setNodeEndTime(instant(json, "nodeEndTimestamp"))
        .setErrorMessage(string(json, "errorMessage"))
        .setEventIndex(json.get("eventIndex").getAsInt());
    r.setHistoryEventTimestamp(instant(json, "historyEventTimestamp"));
    r.setBucketTimestamp(instant(json, "bucketTimestamp"));
    // valueOf throws on a type name that no longer matches a constant.
    json.getAsJsonArray("eventTypes").forEach(t -> r.addEventType(EPExHistoryEventType.valueOf(t.getAsString())));
    r.setVariablesModified(json.has("variablesModified")
        ? list(json.getAsJsonArray("variablesModified"), JsonElement::getAsString) : null);
    for (JsonElement element : json.getAsJsonArray("assignments")) {
      JsonObject a = element.getAsJsonObject();
      // The processVariableAssignment flag is not stored; it is derived again from whether the
      // domain is PV.
      Id id = new Id(Domain.getDomain(string(a, "domain")), string(a, "name"));
      EPExHistoryAssignment.Builder assignment = EPExHistoryAssignment.getBuilder()
          .nodeRuntimeUuid(string(a, "nodeRuntimeUuid"))
          .declaredTypeId(a.get("declaredTypeId").getAsLong())
          .processVariableAssignment(id.isDomain(Domain.PV))
          .setIsDropped(a.get("dropped").getAsBoolean());
      // assignmentJson writes operator, value and indices only for assignments that are not
      // dropped, so a dropped one is rebuilt with just its identity fields and the dropped flag.
      if (a.has("operator")) {
        assignment.operator(string(a, "operator")).val(value(a.get("value")));
        if (a.has("indices")) {
          // Indices keep their array order.
          assignment.indices(list(a.getAsJsonArray("indices"), EPExHistoryEventJson::value).toArray(new Value[0]));
        }
      }
      // Assignments of the same Id are appended to that Id's list, restoring the grouping that
      // toJson flattened.
      r.getProcessVariableAssignments().addAssignment(assignment.build(), id);
    }
    return r.build();
  }

  private static JsonObject assignmentJson(Id id, EPExHistoryAssignment a) {
    JsonObject json = new JsonObject();
    json.addProperty("domain", id.getDomain().getDomainName());
    json.addProperty("name", id.getOriginalKey());
    json.addProperty("nodeRuntimeUuid", a.getNodeRuntimeUuid());
    json.addProperty("declaredTypeId", a.getDeclaredTypeId());
    json.addProperty("dropped", a.isDropped());
    // A dropped assignment keeps only domain, name, node, declared type and the flag.
    if (!a.isDropped()) {
      json.addProperty("operator", a.getOperator());
      json.add("value", valueJson(a.getVal()));
      if (a.getIndices() != null) {
        JsonArray indices = new JsonArray();
        for (Value index : a.getIndices()) {
          indices.add(valueJson(index));
        }
        json.add("indices", indices);
      }
    }
    return json;
  }

  /** The value with its type, as a variant of the language: what {@code Type.VARIANT.fromJson} reads. */
  public static String typedJson(Value value) {
    // A null value becomes the NULL type's null value so a typed null is still written; otherwise
    // the runtime value is unwrapped before wrapping it as a variant.
    Value held = value == null ? Type.NULL.nullValue() : value.getRuntimeValue();
    return Type.VARIANT.valueOf(new com.torneno.core.data.Variant(held)).toJson();
  }

  private static JsonElement valueJson(Value value) {
    // Reparsed so the variant nests as a JSON element rather than as a quoted string.
    return JsonParser.parseString(typedJson(value));
  }

  private static Value value(JsonElement json) {
    // The inverse of valueJson: the element is turned back into text and read as a variant.
    return (Value) Type.VARIANT.fromJson(json.toString());
  }

  private static void addInstant(JsonObject json, String name, Instant instant) {
    if (instant != null) {
      json.addProperty(name, instant.toString());
    }
  }

  private static Instant instant(JsonObject json, String name) {
    // Instant.parse reads exactly the form Instant.toString wrote in addInstant; an explicit JSON
    // null under the name would fail in getAsString.
    return json.has(name) ? Instant.parse(json.get(name).getAsString()) : null;
  }

  private static String string(JsonObject json, String name) {
    JsonElement element = json.get(name);
    // Both a missing key and JSON null give null; addProperty writes JSON null for a null string,
    // so both cases occur.
    return element == null || element.isJsonNull() ? null : element.getAsString();
  }

  private static <T> List<T> list(JsonArray array, Function<JsonElement, T> item) {
    List<T> items = new ArrayList<>();
    array.forEach(e -> items.add(item.apply(e)));
    return items;
  }
}
