/*
 * Starts one expression server for the whole class, with the user's locale set to Spanish
 * (Mexico), the time zone set to New York, completed processes kept for 3 days, and process
 * history switched off. Each test evaluates a function from its expression text and compares the
 * string the server renders. The aggregate tests first write buckets into the search service
 * through record, and those buckets feed the aggregate and chart functions.
 */
package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.control.ControlSignalManagerImpl;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The EPEx functions that the start registers now, for a user in Spanish (Mexico) and New York time,
 * on the shipped data: process models 101 "Ship order" (Spanish "Enviar pedido") and 102 "Bill customer"
 * (English only; the site's primary locale is English), users alice and bob.
 */
class EPExFunctionsTest {
  private static final String SHIP_ORDER = "0002e5a1-7c3b-4d2e-8f10-6a4b2c9d0101";
  private static final String BILL_CUSTOMER = "0002e5a1-7c3b-4d2e-8f10-6a4b2c9d0102";
  /** 2024-05-06 13:00 UTC, as the language's timestamp (epoch milliseconds). */
  private static final String PERIOD_END = "1715000400000.0";
  /**
   * The server is shared by every test, and each test that writes data uses its own keys, so the
   * tests stay independent of one another.
   */
  private static ExpressionServerMain server;

  @BeforeAll
  static void start() throws Exception {
    // The server is given these settings when it is constructed, so every override is made before
    // the constructor runs.
    Properties settings = ExpressionServerMain.loadSettings(null);
    settings.setProperty("user.locale", "es-MX");
    settings.setProperty("user.timeZone", "America/New_York");
    // This value appears as completedProcess=3 in the storage-days map, while erroredProcess keeps
    // 30 from the loaded settings.
    settings.setProperty("conf.epex.completedProcessStorageTime", "3");
    settings.setProperty("conf.epex.processHistoryEnabled", "false");
    server = new ExpressionServerMain(settings);
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void storageDaysAndTheHistoryConfigurationComeFromTheSettings() {
    assertEquals("[completedProcess=3, erroredProcess=30]", server.evaluate("getEPExStorageDaysFromConfig()"));
    assertEquals("[isEPExProcessHistoryEnabled=false]", server.evaluate("getEPExProcessHistoryConfigurationMap()"));
  }

  @Test
  void usernamesOfTheUuidsThatNameUsers() {
    // Only the uuid that names a user appears in the result. Unknown uuids are dropped, so a
    // result made only of unknown uuids is the empty map "[]", and a call with no argument returns
    // the error message as its result.
    assertEquals("[5f0c7d1e-8a7b-4f43-9d55-2b1f3e6a0002=alice]",
        server.evaluate("getUsernamesFromUuids(uuids: {\"5f0c7d1e-8a7b-4f43-9d55-2b1f3e6a0002\", \"no-user\"})"));
    assertEquals("[]", server.evaluate("getUsernamesFromUuids(uuids: \"no-user\")"));
    assertEquals("The function GetUsernamesFromUuidsFunction requires a value for its parameter uuids, but was given none or null",
        server.evaluate("getUsernamesFromUuids()"));
  }

  @Test
  void modelNamesInTheUsersLocaleElseTheSitesPrimaryOne() {
    // The Spanish name is used where the model has one, and Bill customer falls back to the site's
    // English. The unknown uuid is dropped, and the expected order differs from the order of the
    // arguments.
    assertEquals("[" + BILL_CUSTOMER + "=Bill customer, " + SHIP_ORDER + "=Enviar pedido]",
        server.evaluate("getModelNamesFromUuids({\"" + SHIP_ORDER + "\", \"" + BILL_CUSTOMER + "\", \"no-model\"})"));
    assertEquals("", server.evaluate("getModelNamesFromUuids(null)"));
  }

  @Test
  void timestampsAreFormattedInTheUsersTimeZoneAndLocale() {
    // 13:00 UTC becomes 9:00 in New York under daylight time (UTC−4), and the month name and
    // "a.m." come in the Spanish (Mexico) form.
    assertEquals("may 6, 2024 9:00 a.m.", server.evaluate("formatTimestamp_internal(" + PERIOD_END + ", \"DATE_TIME\")"));
    assertEquals("9:00 a.m.", server.evaluate("formatTimestamp_internal(" + PERIOD_END + ", \"TIME_ONLY\")"));
    // A null timestamp formats as an empty string.
    assertEquals("", server.evaluate("formatTimestamp_internal(null, \"DEFAULT\")"));
    // An unknown format name returns a message that lists the seven accepted names instead of
    // throwing.
    assertEquals("Format value must be one of: \"DATE_TIME\", \"DATE_TIME_MS\", \"DATE_TIME_WITH_SECONDS\", "
        + "\"DATE_TIME_SHORT\", \"DATE_TIME_SHORT_WITH_SECONDS\", \"TIME_ONLY\", \"DEFAULT\". Received: \"LONG\"",
        server.evaluate("formatTimestamp_internal(" + PERIOD_END + ", \"LONG\")"));
  }

  @Test
  void bulkActionSignalsOfAModel() {
    ControlSignalManager signals = ApplicationContextHolder.getBean(ControlSignalManager.class);
    // The test is skipped rather than failed when the bean is not ControlSignalManagerImpl.
    assumeTrue(signals instanceof ControlSignalManagerImpl, "the DynamoDB stand-in answers on localhost:8000");
    // A fresh random model uuid keeps any signals left from other runs from matching this query.
    String model = UUID.randomUUID().toString();
    Timestamp requested = Timestamp.from(Instant.parse("2024-05-06T13:00:00Z"));
    // The request time and end range render as 1715000400000 and the start range as 0, in epoch
    // milliseconds.
    ControlFilter filter = new ControlFilter(requested, "orders", List.of(ProcessState.ACTIVE), 1,
        Timestamp.from(Instant.EPOCH), requested, "5f0c7d1e-8a7b-4f43-9d55-2b1f3e6a0002", "filter-1");
    signals.broadcast(new ControlSignal[] {ControlSignal.forBulkCancel(model, filter)});

    // The bulk cancel reads back with action STOP and with the model as its scope.
    assertEquals("[controlType=BULK_PROCESS, scope=" + model + ", action=STOP, filter=[requestTime=1715000400000, "
        + "processName=orders, states=ACTIVE, errorStateFilter=1, startRange=0, endRange=1715000400000, "
        + "requesterUuid=5f0c7d1e-8a7b-4f43-9d55-2b1f3e6a0002, filterUuid=filter-1]]",
        server.evaluate("get_bulk_action_signals(\"" + model + "\")"));
    // A model that has no signals yields an empty string.
    assertEquals("", server.evaluate("get_bulk_action_signals(\"" + UUID.randomUUID() + "\")"));
  }

  @Test
  void aggregateAndKpiDataOfTheModelsFromTheSearchRepo() {
    ProcessHistoryAggregationsSearchService search = ApplicationContextHolder.getBean(ProcessHistoryAggregationsSearchService.class);
    // The period ends at 13:00 and lasts 60 minutes, so it covers the 12:30 and 12:45 buckets, and
    // the 11:30 bucket falls in the previous period.
    record(search, SHIP_ORDER, "2024-05-06T12:30:00Z", 4, 1, 2);
    record(search, SHIP_ORDER, "2024-05-06T11:30:00Z", 2, 0, 0);
    record(search, BILL_CUSTOMER, "2024-05-06T12:45:00Z", 1, 0, 1);
    String models = "{\"" + SHIP_ORDER + "\", \"" + BILL_CUSTOMER + "\"}";

    // Current period: started 4+1=5, errors 1+0=1, completed 2+1=3. Previous period, the 11:30
    // bucket only: started 2, errors 0, completed 0.
    assertEquals("[startedTotal=5, previousStartedTotal=2, errorTotal=1, previousErrorTotal=0, completedTotal=3, "
        + "previousCompletedTotal=0]", server.evaluate("appdesigner_getAutoscaledAggregateDataForAllProcesses("
        + PERIOD_END + ", 60, " + models + ", true)"));
    // the previous period's average completion time is null where no process completed in it
    assertEquals("[processModelUuid=" + SHIP_ORDER + ", processModelName=Enviar pedido, started=4, errors=1, completed=2, "
        + "requested=0, averageCompletionTimeDays=0, previousAverageCompletionTimeDays=]; [processModelUuid=" + BILL_CUSTOMER
        + ", processModelName=Bill customer, started=1, errors=0, completed=1, requested=0, averageCompletionTimeDays=0, "
        + "previousAverageCompletionTimeDays=]",
        server.evaluate("appdesigner_getAutoscaledAggregateDataForModels(" + PERIOD_END + ", 60, " + models + ")"));
    // one data point a minute from 12:01; the 12:30 bucket is the 30th
    String before = String.join("; ", Collections.nCopies(29, "0")) + "; ";
    String after = "; " + String.join("; ", Collections.nCopies(30, "0"));
    // Only SHIP_ORDER is queried, so its 12:30 bucket alone gives the values 29 zeros, then 4 (or
    // 1 for errors), then 30 zeros, 60 points in all. The replaceAll removes the start timestamps
    // so that their rendering does not affect the assertion.
    assertEquals("[startedValues=" + before + "4" + after + ", errorValues=" + before + "1" + after + ", dataPointCount=60]",
        server.evaluate("appdesigner_getKpiChartDataForModels(periodEndTimestamp: " + PERIOD_END
        + ", periodLengthMinutes: 60, modelUuids: {\"" + SHIP_ORDER + "\"})").replaceAll("dataPointStartTimestamps=[^,]*, ", ""));
    // A period length the chart does not support returns this message.
    assertEquals("Period length not supported: 5", server.evaluate("appdesigner_getKpiChartDataForModels(" + PERIOD_END + ", 5, "
        + models + ")"));
  }

  /** Merges an aggregation into its model's bucket in the search repo, as the aggregation consumer does. */
  private static void record(ProcessHistoryAggregationsSearchService search, String model, String bucket, int started,
      int errored, int completed) {
    ProcessHistoryAggregation event = ProcessHistoryAggregation.builder().processModelUuid(model)
        .timeBucket(Instant.parse(bucket)).startedProcessInstances(started).erroredProcessInstances(errored)
        .completedProcessInstances(completed).build();
    // The current document for the model and bucket is fetched, the event is merged into it, and
    // the result is written back. The three calls above each use a different model and bucket
    // pair.
    search.upsertAggregationsDocument(ProcessHistoryAggregationsDocument.getUpdatedAggregationsWithNewEvent(
        search.getAggregationsDocumentByModelAndBucket(model, Instant.parse(bucket)), event));
  }
}
