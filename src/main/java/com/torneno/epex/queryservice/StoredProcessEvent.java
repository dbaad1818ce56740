package com.torneno.epex.queryservice;

import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A process event as a bin's object holds it: one JSON line with the event types of its record's
 * {@code EVENT_TYPES} header, its process's runtime uuid and the event's protobuf bytes (Base64).
 */
public record StoredProcessEvent(Set<String> eventTypes, String processRuntimeUuid, ProcessEvent event) {

  /** The event types of an {@code EVENT_TYPES} header: their names, comma-separated. */
  public static Set<String> eventTypesOf(byte[] header) {
    // A null header gives an empty set. Blank names are dropped but others are not trimmed, so
    // "PROCESS_STARTED,,NODE_ENDED" gives {PROCESS_STARTED, NODE_ENDED}, while " NODE_ENDED" keeps
    // its space.
    String names = header == null ? "" : new String(header, StandardCharsets.UTF_8);
    Set<String> types = new LinkedHashSet<>();
    Arrays.stream(names.split(",")).filter(n -> !n.isBlank()).forEach(types::add);
    return types;
  }

  /**
   * fromLine reads this shape back. The LinkedHashSet keeps the event types in their original
   * order.
   */
  public String toLine() {
    JsonObject json = new JsonObject();
    JsonArray types = new JsonArray();
    eventTypes.forEach(types::add);
    json.add("eventTypes", types);
    json.addProperty("processRuntimeUuid", processRuntimeUuid);
    json.addProperty("event", Base64.getEncoder().encodeToString(event.toByteArray()));
    return json.toString();
  }

  /**
   * Malformed JSON, a missing field or bad Base64 throw as they come. Only unreadable protobuf
   * bytes are turned into IllegalArgumentException here.
   */
  public static StoredProcessEvent fromLine(String line) {
    JsonObject json = JsonParser.parseString(line).getAsJsonObject();
    Set<String> types = new LinkedHashSet<>();
    json.getAsJsonArray("eventTypes").forEach(t -> types.add(t.getAsString()));
    try {
      return new StoredProcessEvent(types, json.get("processRuntimeUuid").getAsString(),
          ProcessEvent.parseFrom(Base64.getDecoder().decode(json.get("event").getAsString())));
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("Not a stored process event: " + line, e);
    }
  }
}
