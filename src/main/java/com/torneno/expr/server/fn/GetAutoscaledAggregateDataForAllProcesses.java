/*
 * Sums process history aggregations for a list of model uuids over a window of whole minutes
 * ending at a given timestamp, and can also do so for the window of equal length just before it.
 * It returns six integer counts: started, error and completed, each for the current period and the
 * previous period. Previous-period counts are -1 when not requested and 0 when the search finds no
 * document. An empty model list returns all zeros without searching or recording latency.
 */
package com.torneno.expr.server.fn;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.metrics.ProcessAggregationMetricsCollector;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class GetAutoscaledAggregateDataForAllProcesses extends Function {
  
  public static final Id FN_ID = new Id(Domain.SYS, "appdesigner_getAutoscaledAggregateDataForAllProcesses");
  /**
   * Keyword order fixes argument positions: values[0] is the end timestamp, values[1] the length
   * in minutes, values[2] the uuids and values[3] the flag.
   */
  private static final String[] KEYWORDS = new String[] {
      "periodEndTimestamp", "periodLengthMinutes", "modelUuids", "includePreviousPeriod"
  };

  /**
   * Order must match mapValues in eval and the six zeros of getEmptyValueMap: each current count
   * is followed by its previous count.
   */
  private static final String[] RESULT_MAP_KEYS = new String[] {
     "startedTotal", "previousStartedTotal", "errorTotal", "previousErrorTotal", "completedTotal", "previousCompletedTotal"
  };

  private final ProcessHistoryAggregationsSearchService aggregationSearchService;

  public GetAutoscaledAggregateDataForAllProcesses(ProcessHistoryAggregationsSearchService aggregationSearchService) {
    // Keywords are registered here instead of through a getKeywords override.
    setKeywords(KEYWORDS);
    this.aggregationSearchService = aggregationSearchService;
  }

  @Override
  public Value eval(final EvalPath evalPath, final Value[] values, final AppianScriptContext appianScriptContext) throws ScriptException {
    // Exactly four arguments are required.
    check(values, 4, 4);

    // Started before the casts, so the recorded latency covers argument conversion, both searches
    // and building the map.
    final Stopwatch stopwatch = new Stopwatch();

    // The timestamp cast yields a double, which Cast.toJavaTimestamp later turns into epoch
    // milliseconds.
    final double periodEndKTimestamp = (double)Type.TIMESTAMP.cast(values[0], appianScriptContext.getSession()).getValue();
    final int periodLengthMinutes = (int) Type.INTEGER.cast(values[1], appianScriptContext.getSession()).getValue();
    final String[] modelUuids = (String[])values[2].getValue();
    // The boolean cast yields an int; any nonzero value means true.
    final boolean includePreviousPeriod = (int)Type.BOOLEAN.cast(values[3], appianScriptContext.getSession()).getValue() != 0;

    // This early return also sets the previous-period entries to 0 rather than -1, and no latency
    // is recorded.
    if (modelUuids.length == 0) {
      return Type.MAP.valueOf(new ImmutableDictionary(RESULT_MAP_KEYS, getEmptyValueMap()));
    }

    // Example: with an end of 10:07:30 and a length of 5, currentPeriodTo is 10:07 and
    // currentPeriodFrom is 10:03. That gives five minute starts, 10:03 through 10:07, if both ends
    // are included.
    final Instant currentPeriodTo = Instant.ofEpochMilli(Cast.toJavaTimestamp(periodEndKTimestamp)).truncatedTo(ChronoUnit.MINUTES);
    final Instant currentPeriodFrom = currentPeriodTo.minus(periodLengthMinutes - 1L, ChronoUnit.MINUTES);
    // Continuing the example, the previous period runs from 09:58 to 10:02, so the two windows are
    // adjacent and do not overlap.
    final Instant previousPeriodTo = currentPeriodTo.minus(periodLengthMinutes, ChronoUnit.MINUTES);
    final Instant previousPeriodFrom = previousPeriodTo.minus(periodLengthMinutes - 1L, ChronoUnit.MINUTES);

    // List.of rejects null elements with a NullPointerException, so a null uuid in the array fails
    // here.
    final List<String> processModelUuidList = List.of(modelUuids);

    ProcessHistoryAggregationsDocument aggregation = aggregationSearchService.getTotalAggregationsByBucketRangeForModels(currentPeriodFrom, currentPeriodTo, processModelUuidList);

    // A null document counts as 0, and each count is narrowed to int by the cast.
    int startedInstances = aggregation == null ? 0 : (int)aggregation.getStartedInstancesCount();
    // -1 marks a previous period that was not requested; it is replaced only when
    // includePreviousPeriod is true.
    int previousStartedInstances = -1;

    int errorCount = aggregation == null ? 0 : (int)aggregation.errorCount();
    int previousErrorCount = -1;

    int completedInstances = aggregation == null ? 0 : (int)aggregation.getCompletedProcessInstances();
    int previousCompletedInstances = -1;

    if (includePreviousPeriod) {
      // The second search runs only when the previous period is requested, so callers that do not
      // need it avoid the extra query.
      final ProcessHistoryAggregationsDocument previousAggregation = aggregationSearchService.getTotalAggregationsByBucketRangeForModels(previousPeriodFrom, previousPeriodTo, processModelUuidList);
      previousStartedInstances = previousAggregation == null ? 0 : (int)previousAggregation.getStartedInstancesCount();
      previousErrorCount = previousAggregation == null ? 0 : (int)previousAggregation.errorCount();
      previousCompletedInstances = previousAggregation == null ? 0 : (int)previousAggregation.getCompletedProcessInstances();
    }

    final Value<?>[] mapValues = new Value[] {
      Type.INTEGER.valueOf(startedInstances), Type.INTEGER.valueOf(previousStartedInstances),
      Type.INTEGER.valueOf(errorCount), Type.INTEGER.valueOf(previousErrorCount),
      Type.INTEGER.valueOf(completedInstances), Type.INTEGER.valueOf(previousCompletedInstances)
    };

    // Latency is recorded only on this path, never on the empty-list return.
    ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordAggregateAllProcessesLatency(stopwatch);
    return Type.MAP.valueOf(new ImmutableDictionary(RESULT_MAP_KEYS, mapValues));
  }

  /**
   * Six zeros, one per RESULT_MAP_KEYS entry, including the previous-period entries.
   */
  private Value<?>[] getEmptyValueMap() {
    final Value<?>[] emptyValueMap = new Value[] {
        Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0)
    };
    return emptyValueMap;
  }
}
