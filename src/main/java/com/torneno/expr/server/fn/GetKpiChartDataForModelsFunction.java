/*
 * Implements an expression function that returns KPI chart series for a set of process models. It
 * takes the end of a period, a supported period length in minutes and a list of model UUIDs. From
 * these it builds a minute-aligned window and asks the aggregation search service for a fixed
 * number of buckets. It returns bucket start timestamps, started counts, error counts and the
 * bucket count as a map.
 */
package com.torneno.expr.server.fn;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.metrics.ProcessAggregationMetricsCollector;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GetKpiChartDataForModelsFunction extends PublicFunction {
  public static final Id FN_ID = new Id(Domain.SYS, "appdesigner_getKpiChartDataForModels");

  /**
   * Keyword names in argument order, so periodEndTimestamp, periodLengthMinutes and modelUuids map
   * to values[0], values[1] and values[2].
   */
  private static final String[] KEYWORDS = {"periodEndTimestamp", "periodLengthMinutes", "modelUuids"};
  private static final String[] RESULT_MAP_KEYS = new String[] {"dataPointStartTimestamps", "startedValues", "errorValues", "dataPointCount"};

  /**
   * Only these six period lengths are accepted; each gives a bucket size, for example 60 minutes
   * over 60 points is 1 minute, 1440 over 48 is 30 minutes, and 10080 over 56 is 180 minutes.
   */
  private static final Map<Integer, Integer> MINUTES_TO_NUMBER_OF_DATA_POINTS = Map.of(
          (int) TimeUnit.HOURS.toMinutes(1),  60,
          (int) TimeUnit.HOURS.toMinutes(8),  48,
          (int) TimeUnit.HOURS.toMinutes(12), 48,
          (int) TimeUnit.DAYS.toMinutes(1),   48,
          (int) TimeUnit.DAYS.toMinutes(3),   72,
          (int) TimeUnit.DAYS.toMinutes(7),   56
  );

  private final ProcessHistoryAggregationsSearchService aggregationSearchService;

  public GetKpiChartDataForModelsFunction(ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService) {
    setKeywords(KEYWORDS);
    this.aggregationSearchService = processHistoryAggregationsSearchService;
  }


  /**
   * This is a function to fetch aggregated process data to populate a KPI chart
   *
   * Sample Usage:
   * appdesigner_getKpiChartDataForModels(
   *   periodEndTimestamp: today(),
   *   periodLengthMinutes: 1440,
   *   modelUuids: {"uuid1","uuid2"}
   * ).startedValues
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) {
    // Exactly three arguments are required.
    check(values, 3, 3);
    Stopwatch stopwatch = new Stopwatch();

    double periodEndKTimestamp = (double) Type.TIMESTAMP.cast(values[0], context.getSession()).getValue();
    int periodLengthMinutes = (int) Type.INTEGER.cast(values[1], context.getSession()).getValue();
    // The third argument must hold a list of text, or this cast fails.
    String[] modelUuidsArr = (String[]) values[2].getValue();

    // A length not in the table, such as 90, maps to -1 and is rejected with
    // IllegalArgumentException.
    int numberOfDataPoints = MINUTES_TO_NUMBER_OF_DATA_POINTS.getOrDefault(periodLengthMinutes, -1);
    if (numberOfDataPoints == -1) {
      throw new IllegalArgumentException("Period length not supported: " + periodLengthMinutes);
    }

    // The end is truncated to the minute and treated as part of the window.
    Instant currentPeriodTo = Instant.ofEpochMilli(Cast.toJavaTimestamp(periodEndKTimestamp)).truncatedTo(ChronoUnit.MINUTES);
    // Stepping back periodLength minus one minutes makes the window exactly periodLength minutes
    // long; for example, an end of 10:05:30 and a length of 60 give 09:06 to 10:05.
    Instant currentPeriodFrom = currentPeriodTo.minus((periodLengthMinutes - 1L), ChronoUnit.MINUTES);

    // Fetch aggregated data
    List<ProcessHistoryAggregationsDocument> countsByDataPoint = aggregationSearchService.getCondensedDataSeriesForModels(
            currentPeriodFrom, currentPeriodTo, numberOfDataPoints, List.of(modelUuidsArr));

    // Parse response into Value arrays
    Integer[] startedCounts = new Integer[numberOfDataPoints];
    Integer[] errorCounts = new Integer[numberOfDataPoints];
    Double[] timestamps = new Double[numberOfDataPoints];

    // Reads one document per bucket by index, so the service must return at least
    // numberOfDataPoints documents in bucket order.
    for (int i = 0; i < numberOfDataPoints; i++) {
      ProcessHistoryAggregationsDocument dataPoint = countsByDataPoint.get(i);
      // Bucket times are converted from epoch milliseconds back to the expression timestamp format
      // used for the input.
      timestamps[i] = Cast.toKTimestamp(dataPoint.getTimeBucket().toEpochMilli());
      startedCounts[i] = (int) dataPoint.getStartedInstancesCount();
      errorCounts[i] = (int) dataPoint.errorCount();
    }

    ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordGetKpiChartDataLatency(stopwatch);

    return Type.MAP.valueOf(
            new ImmutableDictionary(RESULT_MAP_KEYS, new Value[] {
                    Type.LIST_OF_TIMESTAMP.valueOf(timestamps),
                    Type.LIST_OF_INTEGER.valueOf(startedCounts),
                    Type.LIST_OF_INTEGER.valueOf(errorCounts),
                    Type.INTEGER.valueOf(numberOfDataPoints)
            })
    );
  }
}
