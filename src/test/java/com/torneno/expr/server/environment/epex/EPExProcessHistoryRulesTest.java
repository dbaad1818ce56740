/*
 * Checks each history rule against one four-event process run that processEvents builds and every
 * test reuses. The paging and variable tests write those events as lines into bins of the history
 * bucket with store. They then read them back through an ElasticProcessHistoryServiceImpl over a
 * QueryServiceManager whose bin retriever is a lambda over the test's own bins. Tests that change
 * settings do so through ConfigurationFactory before building the bucket or the service, and
 * resetSettings clears them after each test so no override reaches the next one.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.queryservice.ProcessEventBin;
import com.torneno.epex.queryservice.QueryServiceManager;
import com.torneno.epex.queryservice.StoredProcessEvent;
import com.torneno.epex.queryservice.tracing.TracingConfig;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAssignmentEventDroppedException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEventJson;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataGsonSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataProtobufSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metadata.EPExProcessMetadataProtobufConversionUtils;
import com.torneno.expr.server.environment.epex.metadata.IgnoredMetadata;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryService;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryServiceImpl;
import com.torneno.expr.server.environment.epex.metadata.history.LocalFileHistoryEventRetriever;
import com.torneno.expr.server.environment.epex.metadata.history.util.EPExHistoryRecord;
import com.torneno.expr.server.environment.epex.metadata.history.util.EPExProcessVariableBuilder;
import com.torneno.expr.server.environment.epex.metadata.history.util.ElasticProcessHistoryBatch;
import com.torneno.expr.server.environment.epex.metadata.history.util.ProcessEventOffsetValueConverter;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the history jobs rest on: the serialized forms of history events, the rebuilding of
 * variables from their assignments, the query service's paging, refresh and variable projection, the
 * records shown for events, and the local history log. Events are stored in bins of the history bucket
 * directly here; {@link EPExProcessHistoryTest} stores them through Kafka.
 */
class EPExProcessHistoryRulesTest {
  private static final Id TOTAL = new Id(Domain.PV, "total");
  private static final Id ITEMS = new Id(Domain.PV, "items");
  /**
   * A fresh UUID per test instance keeps each test's bins, stored objects and log lines apart from
   * those of the other tests.
   */
  private final String process = UUID.randomUUID().toString();

  @AfterEach
  void resetSettings() {
    // Clears overrides such as batch sizes or the log folder so that later tests see default
    // settings.
    ConfigurationFactory.setSettings(new Properties());
  }

  /** A process's events as its run builds them: requested, started, two nodes (the last one ends the process). */
  static List<EPExHistoryEvent> processEvents(String process) throws InterruptedException {
    // A fixed epoch-millisecond start time, so the history record test can compare START_TIME to
    // 1_700_000_000_000.0 exactly.
    Value<?> startTime = Type.TIMESTAMP_WITH_TZ.valueOf(new TimestampWithTimezone(Cast.toKTimestamp(1_700_000_000_000L)));
    // The requested event carries flags only and no state; later tests show it is left out of
    // node-event pages and of the local log result.
    EPExHistoryEvent requested = EPExHistoryEvent.newBuilder().setHistoryEventAndBucketTimestamps()
        .setProcessRuntimeUuid(process).setOuterActorDefinitionUuid("model-1").setIsProcessRequested(true)
        .addEventType(EPExHistoryEventType.PROCESS_REQUESTED).build();
    // The short sleeps keep the events' history timestamps apart, because the tests compare
    // ordered lists of those timestamps.
    Thread.sleep(3);
    // The started event sets the process name "Order 42", the start time, total = 10 and items =
    // ["a"]. These are the starting values that the node events below change.
    EPExHistoryEvent.Builder start = EPExHistoryEvent.newBuilder().setProcessRuntimeUuid(process)
        .setOuterActorDefinitionUuid("model-1").setIsOuterActorHistoryEvent(true).setNodeActorDefinitionUuid("model-1")
        .setProcessEnqueueTime(Instant.now()).setNodeSecurityContextUserUuid("user-1")
        .addEventType(EPExHistoryEventType.PROCESS_STARTED)
        .updateState(Type.STRING.valueOf("Order 42").assign(StaticScope.PP_NAME, Lex.Token.ASSIGN, null), 3)
        .updateState(startTime.assign(StaticScope.PP_START_TIME, Lex.Token.ASSIGN, null), 11)
        .updateState(Type.INTEGER.valueOf(10).assign(TOTAL, Lex.Token.ASSIGN, null), 1)
        .updateState(Type.LIST_OF_STRING.valueOf(new String[] {"a"}).assign(ITEMS, Lex.Token.ASSIGN, null), 103);
    // Timestamps are stamped after the state is filled and just before build, with the process
    // start time, so this event falls between requested and node1.
    EPExHistoryEvent started = start.setHistoryEventAndBucketTimestamps().setProcessStartTime(Instant.now()).build();
    Thread.sleep(3);
    // node1 adds 5 to total (10 + 5 = 15), appends "b" to items and sets the display name
    // "Approve". It is both NODE_STARTED and NODE_ENDED.
    EPExHistoryEvent node1 = EPExHistoryEvent.newBuilder().setProcessRuntimeUuid(process)
        .setOuterActorDefinitionUuid("model-1").setNodeRuntimeUuid("n1").setNodeActorDefinitionUuid("node-def-1")
        .setNodeType("script").setNodeActivityClassId("class-1").setNodeStatus(ElasticNodeStatus.NS_COMPLETED)
        .addEventType(EPExHistoryEventType.NODE_STARTED).addEventType(EPExHistoryEventType.NODE_ENDED)
        .updateState(Type.STRING.valueOf("Approve").assign(StaticScope.TP_DISPLAY_NAME, Lex.Token.ASSIGN, null), 3)
        .updateState(startTime.assign(StaticScope.TP_START_TIME, Lex.Token.ASSIGN, null), 11)
        .updateState(Type.INTEGER.valueOf(5).assign(TOTAL, Lex.Token.ASSIGN_PLUS, null), 1)
        .updateState(Type.STRING.valueOf("b").assign(ITEMS, Lex.Token.ASSIGN_CONCAT, null), 103)
        .setHistoryEventAndBucketTimestamps().setNodeEndTime(Instant.now()).build();
    Thread.sleep(3);
    // node2 multiplies total by 2 ((10 + 5) * 2 = 30) and drops the display name. Because of that
    // drop, its history record has a null NAME and ARE_NAMES_DROPPED set. It also ends the
    // process.
    EPExHistoryEvent node2 = EPExHistoryEvent.newBuilder().setProcessRuntimeUuid(process)
        .setOuterActorDefinitionUuid("model-1").setNodeRuntimeUuid("n2").setPreviousNodeRuntimeUuid("n1")
        .setSubprocessUuid("sub-1").setNodeStatus(ElasticNodeStatus.NS_COMPLETED).setHasProcessCompleted(true)
        .addEventType(EPExHistoryEventType.NODE_ENDED).addEventType(EPExHistoryEventType.PROCESS_ENDED)
        .updateState(Type.INTEGER.valueOf(2).assign(TOTAL, Lex.Token.ASSIGN_MULTIPLY, null), 1)
        .updateDroppedState(StaticScope.TP_DISPLAY_NAME, 3)
        .setHistoryEventAndBucketTimestamps().setNodeEndTime(Instant.now()).setProcessEndTime(Instant.now())
        .setEventIndex(1).build();
    // Index order is requested, started, node1, node2; every test addresses the events by these
    // positions.
    return List.of(requested, started, node1, node2);
  }

  /**
   * Appends one line per event to the bin's object. Each line holds the event type names as a set,
   * the process UUID and the protobuf message. The object is read first because putObject replaces
   * it whole, so repeated calls on one bin accumulate lines. An absent object counts as empty.
   */
  static void store(ObjectStorageClientManager bucket, ProcessEventBin bin, List<EPExHistoryEvent> events) {
    byte[] existing = bucket.getObject(bin.objectKey());
    StringBuilder content = new StringBuilder(existing == null ? "" : new String(existing, StandardCharsets.UTF_8));
    for (EPExHistoryEvent event : events) {
      content.append(new StoredProcessEvent(event.eventTypes().stream().map(Enum::name).collect(java.util.stream.Collectors.toSet()),
          event.processRuntimeUuid(), KafkaEPExMetadataProtobufSerializationHelper.toProcessEvent(event)).toLine()).append('\n');
    }
    bucket.putObject(bin.objectKey(), content.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Tracing config that allows the process runtime UUID as a tag; the Kafka test reuses it.
   */
  static TracingConfig tracing() {
    return new TracingConfig(new SafeTracer(), AllowedStringTags.processRuntimeUuid);
  }

  private static JsonObject jsonWithoutHeaderFields(EPExHistoryEvent event) {
    JsonObject json = JsonParser.parseString(EPExHistoryEventJson.toJson(event)).getAsJsonObject();
    json.remove("eventTypes");
    return json;
  }

  @Test
  void historyEventsComeBackFromTheirProtobufAndJsonForms() throws Exception {
    KafkaEPExMetadataProtobufSerializationHelper protobuf =
        new KafkaEPExMetadataProtobufSerializationHelper(new SafeTracer(), HistoryEventStreamMetricsCollector.METRICS_COLLECTOR);
    KafkaEPExMetadataGsonSerializationHelper gson =
        new KafkaEPExMetadataGsonSerializationHelper(new SafeTracer(), HistoryEventStreamMetricsCollector.METRICS_COLLECTOR);
    for (EPExHistoryEvent event : processEvents(process)) {
      // Protobuf round trip: the types are lost, but the rest of the JSON and the state must
      // match.
      EPExHistoryEvent read = (EPExHistoryEvent) protobuf.deserialize(protobuf.asSerializable(event).serialize());
      // The event types travel in the record's header, not in the message
      assertTrue(read.eventTypes().isEmpty());
      assertEquals(jsonWithoutHeaderFields(event), jsonWithoutHeaderFields(read));
      assertEquals(event.state(), read.state());
      // The Gson round trip keeps the event types too, so the whole event must compare equal.
      assertEquals(event, gson.deserialize(gson.asSerializable(event).serialize()));
    }
    // An event built without a process runtime UUID converts back to the IgnoredMetadata singleton
    // rather than to an event.
    ProcessEvent withoutProcess = KafkaEPExMetadataProtobufSerializationHelper.toProcessEvent(
        EPExHistoryEvent.newBuilder().setHistoryEventAndBucketTimestamps().build());
    assertSame(IgnoredMetadata.INSTANCE, EPExProcessMetadataProtobufConversionUtils.fromProtobufMessage(withoutProcess));
    // IgnoredMetadata cannot be wrapped for serialization.
    assertThrows(IllegalArgumentException.class, () -> protobuf.asSerializable(IgnoredMetadata.INSTANCE));
  }

  @Test
  void variablesAreRebuiltFromTheirAssignmentsUpToANodeAndNotPastADrop() {
    DefaultSession session = DefaultSession.getDefaultSession();
    // Trace of a full rebuild: [1,2]; index 3 set to 5 gives [1,2,5]; index 1 plus 10 gives
    // [11,2,5]; concat 7 gives [11,2,5,7]. The index therefore counts from 1 and may extend the
    // list by one.
    List<EPExHistoryAssignment> assignments = List.of(
        assignment(null, Lex.Token.ASSIGN, Type.LIST_OF_INTEGER.valueOf(new Integer[] {1, 2}), null),
        assignment("n1", Lex.Token.ASSIGN, Type.INTEGER.valueOf(5), Type.INTEGER.valueOf(3)),
        assignment("n1", Lex.Token.ASSIGN_PLUS, Type.INTEGER.valueOf(10), Type.INTEGER.valueOf(1)),
        assignment("n2", Lex.Token.ASSIGN_CONCAT, Type.INTEGER.valueOf(7), null));
    // A null node with true applies every assignment.
    assertArrayEquals(new Integer[] {11, 2, 5, 7},
        (Integer[]) EPExProcessVariableBuilder.applyValueAssignments(assignments, null, session, true).getValue());
    // Node "n1" with false stops after n1's assignments, so n2's concat of 7 is not applied.
    assertArrayEquals(new Integer[] {11, 2, 5},
        (Integer[]) EPExProcessVariableBuilder.applyValueAssignments(assignments, "n1", session, false).getValue());
    // A null node with false applies only the assignment that has no node, leaving [1,2].
    assertArrayEquals(new Integer[] {1, 2},
        (Integer[]) EPExProcessVariableBuilder.applyValueAssignments(assignments, null, session, false).getValue());

    List<EPExHistoryAssignment> dropped = new ArrayList<>(assignments);
    // A dropped n1 assignment inserted between the two n1 assignments makes a full rebuild throw
    // instead of returning a partial value.
    dropped.add(2, EPExHistoryAssignment.getBuilder().nodeRuntimeUuid("n1").declaredTypeId(101).setIsDropped(true).build());
    assertThrows(AutoscaledProcessAssignmentEventDroppedException.class,
        () -> EPExProcessVariableBuilder.applyValueAssignments(dropped, null, session, true));
    // An operator name the builder does not handle, "ASSIGN_MINUS" here, raises a runtime
    // exception.
    assertThrows(AutoscaledProcessRuntimeException.class, () -> EPExProcessVariableBuilder.applyAssignment(
        "ASSIGN_MINUS", Type.INTEGER.nullValue(), null, Type.INTEGER.valueOf(1), Type.INTEGER, session));
  }

  /**
   * Builds one assignment; a null index means no indices, and every assignment gets the same
   * declared type id.
   */
  private static EPExHistoryAssignment assignment(String node, Lex.Token operator, Value<?> value, Value<?> index) {
    return EPExHistoryAssignment.getBuilder().nodeRuntimeUuid(node).operator(operator.name()).val(value)
        .indices(index == null ? null : new Value[] {index}).declaredTypeId(101).build();
  }

  @Test
  void theHistoryServicePagesThroughTheBinsAndOnRefreshFindsNewOnes() throws Exception {
    // A batch size of 1 puts one event on each page, so the offset has to carry the position from
    // page to page.
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(process, "conf.epex.historyQueryBatchSize", "1"));
    List<EPExHistoryEvent> events = processEvents(process);
    ObjectStorageClientManager bucket = QueryServiceManager.historyBucket(null);
    // Two bins of the same process, one hour apart; only the first exists at the start.
    ProcessEventBin first = new ProcessEventBin(Instant.parse("2026-01-01T10:00:00Z"), 1, "history-" + process);
    ProcessEventBin second = new ProcessEventBin(Instant.parse("2026-01-01T11:00:00Z"), 1, "history-" + process);
    List<ProcessEventBin> bins = new ArrayList<>(List.of(first));
    // The first bin holds requested, started and node1; node2 arrives later in the second bin.
    store(bucket, first, events.subList(0, 3));
    ElasticProcessHistoryService history = new ElasticProcessHistoryServiceImpl(new QueryServiceManager(
        new EPExQueryServiceConfiguration(), uuid -> List.copyOf(bins), tracing()).getProcessEventQueryService());

    // The first page holds the started event, not the requested one, even though requested is
    // stored first.
    ElasticProcessHistoryBatch batch = history.getNextBatchOfNodeEvents(process, null, false);
    assertEquals(List.of(events.get(1).historyEventTimestamp()), timestamps(batch));
    // The offset goes to the caller and back as a value
    Value<String> offset = ProcessEventOffsetValueConverter.offsetAsValue(batch.offset());
    // The offset, turned into a string Value and back, still resumes at node1.
    batch = history.getNextBatchOfNodeEvents(process, ProcessEventOffsetValueConverter.offsetFromValue(offset), false);
    assertEquals(List.of(events.get(2).historyEventTimestamp()), timestamps(batch));
    // Past the end, a page is empty and returns the same offset, so callers can keep polling from
    // it.
    ElasticProcessHistoryBatch end = history.getNextBatchOfNodeEvents(process, batch.offset(), false);
    assertEquals(List.of(), end.historyEvents());
    assertEquals(batch.offset(), end.offset());

    store(bucket, second, events.subList(3, 4));
    bins.add(second);
    // Without refresh, the service does not see the bin added after paging began.
    assertEquals(List.of(), history.getNextBatchOfNodeEvents(process, batch.offset(), false).historyEvents());
    // With refresh true, the same offset finds node2 in the new bin.
    assertEquals(List.of(events.get(3).historyEventTimestamp()),
        timestamps(history.getNextBatchOfNodeEvents(process, batch.offset(), true)));
    // A JSON offset of the wrong shape is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> ProcessEventOffsetValueConverter.offsetFromValue(Type.STRING.valueOf("{\"bins\": 3}")));
  }

  private static List<Instant> timestamps(ElasticProcessHistoryBatch batch) {
    return batch.historyEvents().stream().map(EPExHistoryEvent::historyEventTimestamp).toList();
  }

  @Test
  void aVariablesHistoryHoldsOnlyItsAssignmentsMadeBeforeTheEndTime() throws Exception {
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(process, "conf.epex.pvSearchBatchSize", "1"));
    List<EPExHistoryEvent> events = processEvents(process);
    ProcessEventBin bin = new ProcessEventBin(Instant.parse("2026-01-01T10:00:00Z"), 1, "history-" + process);
    store(QueryServiceManager.historyBucket(null), bin, events);
    ElasticProcessHistoryService history = new ElasticProcessHistoryServiceImpl(new QueryServiceManager(
        new EPExQueryServiceConfiguration(), uuid -> List.of(bin), tracing()).getProcessEventQueryService());

    // total is assigned in started, node1 and node2. Cutting off at node2's own timestamp leaves 2
    // events, so an assignment made exactly at the end time is excluded.
    List<EPExHistoryEvent> totals = history.getHistoryEventsForProcessVariables(process, List.of("TOTAL"),
        events.get(3).historyEventTimestamp());
    assertEquals(2, totals.size());
    // Each returned event is narrowed to the asked variable; started and node1 also assign items,
    // which must not appear here.
    assertTrue(totals.stream().allMatch(e -> e.state().getProcessVariableAssignments().orElseThrow().keySet().equals(java.util.Set.of("total"))));
    // Rebuilt as of a node: its assignments name the node of their event
    List<EPExHistoryAssignment> assignments = history.getHistoryEventsForProcessVariables(process, List.of("total"), Instant.now())
        .stream().flatMap(e -> e.state().getProcessVariableAssignments().orElseThrow().get("total").stream()).toList();
    // Up to n1: 10 + 5 = 15.
    assertEquals(15, EPExProcessVariableBuilder.applyValueAssignments(assignments, "n1", DefaultSession.getDefaultSession(), false).getValue());
    // All assignments: (10 + 5) * 2 = 30.
    assertEquals(30, EPExProcessVariableBuilder.applyValueAssignments(assignments, null, DefaultSession.getDefaultSession(), true).getValue());

    // One batch of names at a time: each event's variables come once
    List<EPExHistoryEvent> both = history.getHistoryEventsForProcessVariables(process, List.of("total", "items"), Instant.now());
    // total appears in 3 events and items in 2 (started, node1), making 5. Any more would mean an
    // event's variables came back once per batch.
    assertEquals(5, both.stream().mapToInt(e -> e.state().getProcessVariableAssignments().orElseThrow().size()).sum());
  }

  @Test
  void failuresOfTheQueryServiceReachTheCallerAsAMonitoringError() {
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(process));
    // A bin retriever that always throws; the service turns the failure into a monitoring
    // exception with a fixed message for the caller.
    ElasticProcessHistoryService down = new ElasticProcessHistoryServiceImpl(new QueryServiceManager(
        new EPExQueryServiceConfiguration(), uuid -> { throw new IllegalStateException("no bins"); }, tracing())
        .getProcessEventQueryService());
    AutoscaledProcessMonitoringException e = assertThrows(AutoscaledProcessMonitoringException.class,
        () -> down.getNextBatchOfNodeEvents(process, null, false));
    assertEquals("The process history could not be retrieved. Try again later.", e.getMessage());
    // The variable query wraps the same retrieval failure the same way.
    assertThrows(AutoscaledProcessMonitoringException.class,
        () -> down.getHistoryEventsForProcessVariables(process, List.of("total"), Instant.now()));

    ProcessEventBin corrupt = new ProcessEventBin(Instant.parse("2026-01-01T10:00:00Z"), 1, "history-" + process);
    // A bin whose object is not an event line: the failure to parse it also reaches the caller as
    // a monitoring exception.
    QueryServiceManager.historyBucket(null).putObject(corrupt.objectKey(), "not an event".getBytes(StandardCharsets.UTF_8));
    ElasticProcessHistoryService unreadable = new ElasticProcessHistoryServiceImpl(new QueryServiceManager(
        new EPExQueryServiceConfiguration(), uuid -> List.of(corrupt), tracing()).getProcessEventQueryService());
    assertThrows(AutoscaledProcessMonitoringException.class, () -> unreadable.getNextBatchOfNodeEvents(process, null, false));
  }

  @Test
  void historyRecordsNameTheProcessOrTheNodeUnlessItsNameWasDropped() throws Exception {
    List<EPExHistoryEvent> events = processEvents(process);
    DefaultSession session = DefaultSession.getDefaultSession();
    // History records for started, node1 and node2, built with a US locale.
    ImmutableDictionary start = EPExHistoryRecord.historyEventAsImmutableDictionary(events.get(1), Locale.US, session);
    ImmutableDictionary node1 = EPExHistoryRecord.historyEventAsImmutableDictionary(events.get(2), Locale.US, session);
    ImmutableDictionary node2 = EPExHistoryRecord.historyEventAsImmutableDictionary(events.get(3), Locale.US, session);

    // The process name comes from the started event's PP_NAME assignment, and that event is marked
    // as the initialization record.
    assertEquals("Order 42", start.get(EPExHistoryRecord.NAME).getValue());
    assertEquals(Value.TRUE, start.get(EPExHistoryRecord.IS_INITIALIZATION_RECORD));
    assertEquals(1_700_000_000_000.0, ((TimestampWithTimezone) start.get(EPExHistoryRecord.START_TIME).getValue()).doubleValue());
    // A node's name comes from its TP display name. UPDATED_PROCESS_VARIABLES lists both variables
    // node1 assigned.
    assertEquals("Approve", node1.get(EPExHistoryRecord.NAME).getValue());
    assertEquals(ElasticNodeStatus.NS_COMPLETED.getCode(), node1.get(EPExHistoryRecord.NODE_STATUS).getValue());
    assertEquals(java.util.Set.of("total", "items"),
        java.util.Set.of((String[]) node1.get(EPExHistoryRecord.UPDATED_PROCESS_VARIABLES).getValue()));
    assertTrue(node2.get(EPExHistoryRecord.NAME).isNull());
    assertEquals(Value.TRUE, node2.get(EPExHistoryRecord.ARE_NAMES_DROPPED));
  }

  @Test
  void theLocalHistoryLogSkipsTheEarliestEventAndHasNoVariableHistory(@TempDir Path folder) throws Exception {
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(process, "conf.epex.historyEventLogFolder", folder.toString()));
    List<EPExHistoryEvent> events = processEvents(process);
    // Lines are written out of order, with node2 first. A line with only the process UUID and the
    // events of another process follow them.
    List<String> lines = new ArrayList<>(Stream.concat(Stream.of(events.get(3)), events.subList(0, 3).stream())
        .map(EPExHistoryEventJson::toJson).toList());
    lines.add("{\"processRuntimeUuid\": \"" + process + "\"}");
    lines.addAll(processEvents(UUID.randomUUID().toString()).stream().map(EPExHistoryEventJson::toJson).toList());
    Files.write(folder.resolve("history-1.log"), lines);

    LocalFileHistoryEventRetriever retriever = new LocalFileHistoryEventRetriever();
    // The result is started, node1, node2 in event order. The earliest event (requested), the bare
    // line and the other process's events are absent from it.
    assertEquals(events.subList(1, 4), retriever.fetchProcessStartAndNodeEndEventsByUuid(process));
    // The local log offers no variable history, so this query throws.
    assertThrows(AutoscaledProcessRuntimeException.class,
        () -> retriever.fetchProcessVariableAssignmentEvents(process, List.of("total"), Instant.now()));
  }
}
