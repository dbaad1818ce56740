package com.torneno.expr.server.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.type.Cast;
import com.torneno.epex.queryservice.ProcessEventOffset;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryService;
import com.torneno.expr.server.environment.epex.metadata.history.util.EPExHistoryRecord;
import com.torneno.expr.server.environment.epex.metadata.history.util.ElasticProcessHistoryBatch;
import com.torneno.expr.server.environment.epex.metadata.history.util.ProcessEventOffsetValueConverter;
import com.torneno.expr.server.environment.epex.metrics.ProcessHistoryUIMetricsCollector;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Returns process history one batch at a time. The caller passes back the records and offset from
 * the previous response, and each response carries all records gathered so far plus the offset for
 * the next call.
 */
public class GetElasticProcessHistoryFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "getElasticProcessHistory";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  // Param names
  public static final String PROCESS_RUNTIME_UUID_PARAM = "processRuntimeUuid";
  public static final String CURRENT_HISTORY_RECORDS_PARAM = "currentHistoryRecords";
  public static final String PROCESS_EVENT_OFFSET_PARAM = "processEventOffset";
  public static final String REFRESH_PARAM = "refresh";

  // Return keys
  public static final String PROCESS_HISTORY_RECORDS_KEY = "historyRecords";
  public static final String IS_LAST_EVENT_RETRIEVED_KEY = "isLastEventRetrieved";
  public static final String PROCESS_EVENT_OFFSET_KEY = "processEventOffset";
  public static final String HAS_PROCESS_HISTORY_DATA_BEEN_CLEANED_UP_KEY =
      "hasProcessDataBeenCleanedUp";
  public static final String PROCESS_HISTORY_DATA_RETENTION_PERIOD_KEY = "processHistoryDataRetentionPeriod";

  private final transient ElasticProcessHistoryService elasticProcessHistoryService;
  private final transient KeywordedFunctionHelper keywordHelper;
  private final transient DriverFactory driverFactory;

  private static final ImmutableDictionary[] EMPTY_EVENT_ARRAY = new ImmutableDictionary[] {};

  public GetElasticProcessHistoryFunction(ElasticProcessHistoryService elasticProcessHistoryService, DriverFactory driverFactory) {
    this.elasticProcessHistoryService = elasticProcessHistoryService;
    this.keywordHelper = KeywordedFunctionHelper.builder()
        .requiredNotNull(PROCESS_RUNTIME_UUID_PARAM)
        .optional(CURRENT_HISTORY_RECORDS_PARAM)
        .optional(PROCESS_EVENT_OFFSET_PARAM)
        .optional(REFRESH_PARAM)
        .build(this);
    this.driverFactory = driverFactory;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context)
      throws ScriptException {

    // Try-with-resources closes the recorder on every exit, including the early cleaned-up return
    // and exceptions, so all paths are timed.
    try (ProcessHistoryUIMetricsCollector.LatencyRecorder recorder = ProcessHistoryUIMetricsCollector.METRICS_COLLECTOR.recordGetElasticProcessHistoryFunctionLatency()) {
      // the process runtime UUID param is null-checked by the KeywordedParamMap
      KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(values);

      Value processRuntimeUuidValue = params.getValue(PROCESS_RUNTIME_UUID_PARAM);
      String processRuntimeUuid = (String) Type.STRING.castStorage(processRuntimeUuidValue, context.getSession());

      // This param is optional and may be null, so don't enforce non-null cast
      Value currentHistoryEventsValue = params.getValue(CURRENT_HISTORY_RECORDS_PARAM);
      // A null or empty array here marks the first batch, as does a null offset.
      ImmutableDictionary[] currentHistoryRecords = 
          (ImmutableDictionary[]) Type.LIST_OF_MAP.castStorage(currentHistoryEventsValue, context.getSession());

      Value eventOffsetValue = params.getValue(PROCESS_EVENT_OFFSET_PARAM);
      ProcessEventOffset eventOffset = ProcessEventOffsetValueConverter.offsetFromValue(eventOffsetValue);

      // An omitted refresh counts as false.
      boolean refresh = params.getBoolean(REFRESH_PARAM, false);

      ElasticProcessHistoryBatch batch = elasticProcessHistoryService.
          getNextBatchOfNodeEvents(processRuntimeUuid, eventOffset, refresh);

      // Record latency of converting history events into value
      try (ProcessHistoryUIMetricsCollector.LatencyRecorder subRecorder = ProcessHistoryUIMetricsCollector.METRICS_COLLECTOR.recordHistoryEventToRecordLatency()) {
        // The retention period is read on every call and echoed in every response, including
        // cleaned-up ones.
        int retentionPeriod = ConfigurationFactory
            .getConfiguration(EPExConfiguration.class)
            .getDefaultProcessHistoryRetentionPeriodDays();

        List<EPExHistoryEvent> newEvents = batch.historyEvents();

        // Any one condition is enough: an offset sent without prior records still counts as a
        // first batch and gets the cleanup checks.
        boolean isFirstBatch = eventOffset == null || currentHistoryRecords == null
            || currentHistoryRecords.length == 0;

        if (isFirstBatch) {
          // Check if the requested process has had its data cleaned up 
          // and return a 'data cleaned up' response if results are empty or if we can confirm that the 
          // requested process has an initialization event that is missing, indicating a history data cleanup
          boolean processOlderThanRetentionPeriod = newEvents.isEmpty() &&
              isProcessOlderThanHistoryRetentionPeriod(processRuntimeUuid, retentionPeriod);
          // A first batch that does not open with the outer actor event has lost its start, so its
          // history is treated as cleaned up.
          boolean initializationEventMissing =
              !newEvents.isEmpty() && !newEvents.get(0).isOuterActorHistoryEvent();
          if (processOlderThanRetentionPeriod || initializationEventMissing) {
            // The cleaned-up response has no records, isLastEventRetrieved false and a null
            // offset.
            return generateResponseForCleanedUpProcess(retentionPeriod);
          }
        }

        // append the node events with a valid status to the existing immutable dictionary array
        ImmutableDictionary[] historyEventRecords = appendNewBatchOfEvents(
            newEvents, currentHistoryRecords, context.getLocale(), context.getSession());

        // In addition to returning the combined arrays of all historical node events yet retrieved,
        // we also return a flag indicating whether the final event has been retrieved (the last
        // event has a process end time), as well as the new offset so that it may be included in
        // the next request where appropriate.
        boolean isLastEventRetrieved =
            !newEvents.isEmpty() && newEvents.get(newEvents.size() - 1).processEndTime() != null;
        return generateResponse(historyEventRecords, isLastEventRetrieved, batch.offset(), false, retentionPeriod);
      }
    }
  }

  private Value<ImmutableDictionary> generateResponse(ImmutableDictionary[] historyEventRecords,
      boolean isLastEventRetrieved, ProcessEventOffset returnEventOffset,
      boolean hasProcessDataBeenCleanedUp, int retentionPeriod) {
    // Map.of rejects null values, so each converter below must yield a non-null Value, including
    // for a null offset.
    Map<String, Value> resultMap = Map.of(
        PROCESS_HISTORY_RECORDS_KEY, Type.LIST_OF_MAP.valueOf(historyEventRecords),
        IS_LAST_EVENT_RETRIEVED_KEY, Type.getBooleanValue(isLastEventRetrieved),
        PROCESS_EVENT_OFFSET_KEY, ProcessEventOffsetValueConverter.offsetAsValue(returnEventOffset),
        HAS_PROCESS_HISTORY_DATA_BEEN_CLEANED_UP_KEY, Type.getBooleanValue(hasProcessDataBeenCleanedUp),
        PROCESS_HISTORY_DATA_RETENTION_PERIOD_KEY, Type.INTEGER.valueOf(retentionPeriod));
    return Type.MAP.valueOf(ImmutableDictionary.of(resultMap));
  }

  private Value<ImmutableDictionary> generateResponseForCleanedUpProcess(int retentionPeriod) {
    return generateResponse(EMPTY_EVENT_ARRAY, false, null, true, retentionPeriod);
  }

  private Driver getDriver() {
    DriverConfig driverConfig = DriverConfig.forQueryService();
    Driver driver = driverFactory.getDriver(driverConfig);

    return driver;
  }

  protected ImmutableDictionary[] appendNewBatchOfEvents(List<EPExHistoryEvent> newEvents,
      ImmutableDictionary[] currentHistoryRecords, Locale locale,
      Session session) {
    // Events with a null node status are dropped from the records, though the cleanup and
    // last-event checks in eval still see them.
    ImmutableDictionary[] newHistoryRecords = newEvents.stream()
        .filter(event -> hasValidNodeStatus(event))
        .map(event -> EPExHistoryRecord.historyEventAsImmutableDictionary(event, locale, session))
        .toArray(ImmutableDictionary[]::new);

    // For the first batch with no existing records, return the new records directly
    if (currentHistoryRecords == null || currentHistoryRecords.length == 0) {
      // With no prior records the new array is returned as is, without copying.
      return newHistoryRecords;
    }

    // Otherwise, append the new records to the existing ones
    ImmutableDictionary[] combinedHistoryRecords = new ImmutableDictionary[currentHistoryRecords.length + newHistoryRecords.length];
    System.arraycopy(currentHistoryRecords, 0, combinedHistoryRecords, 0, currentHistoryRecords.length);
    System.arraycopy(newHistoryRecords, 0, combinedHistoryRecords, currentHistoryRecords.length, newHistoryRecords.length);

    return combinedHistoryRecords;
  }

  /**
   * Check if the given process is older than the history retention period.
   * Uses the "PP_START_TIME" pseudo-variable to determine the start time/age of the process.
   * 
   * @param processRuntimeUuid runtime UUID of the process in DPL
   * @param retentionPeriod the history retention period
   * @return whether the given process's age is older than the history retention period (meaning its history data has been/is being cleaned up)
   */
  private boolean isProcessOlderThanHistoryRetentionPeriod(String processRuntimeUuid, Integer retentionPeriod) {
    DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateDataProtocolKeyOuterActor(processRuntimeUuid, StaticScope.PP_START_TIME);
    TimestampWithTimezone startTimeAsValue = (TimestampWithTimezone) getDriver()
        .select(dataProtocolKey, Type.TIMESTAMP_WITH_TZ).openOrElse(null);
    // A missing start time does not count as old, so an empty first batch then returns a normal
    // empty response.
    if (startTimeAsValue == null) {
      return false;
    }
    Instant startTimeAsInstant = Instant.ofEpochMilli(Cast.toJavaTimestamp(startTimeAsValue.doubleValue()));
    // With a 30-day retention the threshold is exactly 30 days before now. Only a start strictly
    // before it counts as cleaned up; a start equal to it does not.
    Instant cleanupThreshold = Instant.now().minus(retentionPeriod, ChronoUnit.DAYS);

    return startTimeAsInstant.isBefore(cleanupThreshold);
  }

  private boolean hasValidNodeStatus(EPExHistoryEvent event){
    return event.nodeStatus() != null;
  }
}
