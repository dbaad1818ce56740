/*
 * Returns one map per process model, holding instance counts and the average completion time for a
 * window of minutes that ends at a given timestamp, plus the average from the equal-length window
 * just before it. eval checks its three arguments and resolves model names through the uuid
 * converter. It then queries the aggregation search service once for each window and joins the
 * earlier window's results to the current ones by model uuid. The converter and search service are
 * injected through the constructor and shared by every call.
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
import com.torneno.expr.server.environment.epex.spring.ProcessModelUuidToNameConverter;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GetAutoscaledAggregateDataForModels extends PublicFunction {
    public static final Id FN_ID = new Id(Domain.SYS, "appdesigner_getAutoscaledAggregateDataForModels");
    /**
     * The order matches the positional values read in eval: values[0] is the end timestamp,
     * values[1] the period length and values[2] the uuid array.
     */
    private static final String[] KEYWORDS = new String[] {"periodEndTimestamp", "periodLengthMinutes", "modelUuids"};
    /**
     * The constructor receives this array together with the mapValues array built in eval, so the
     * two are paired by index. Reordering one without the other gives fields the wrong labels.
     */
    private static final String[] RESULT_MAP_KEYS = new String[] {
            "processModelUuid",
            "processModelName",
            "started",
            "errors",
            "completed",
            "requested",
            "averageCompletionTimeDays",
            "previousAverageCompletionTimeDays"};
    private static final String UNKNOWN_PROCESS_MODEL_NAME = "???";
    private final ProcessModelUuidToNameConverter uuidConverter;
    private final ProcessHistoryAggregationsSearchService aggregationSearchService;

    public GetAutoscaledAggregateDataForModels(ProcessModelUuidToNameConverter uuidConverter, ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService) {
        setKeywords(KEYWORDS);
        this.uuidConverter = uuidConverter;
        this.aggregationSearchService = processHistoryAggregationsSearchService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext appianScriptContext) {
        // Exactly three arguments are required; fewer or more fail here before any lookup.
        check(values, 3, 3);
        // The stopwatch starts before argument parsing, so the recorded latency covers the whole
        // evaluation. The empty-input return and any thrown exception skip the recording.
        Stopwatch stopwatch = new Stopwatch();

        // The timestamp arrives in the platform's double representation. Cast.toJavaTimestamp
        // converts it to epoch milliseconds further down.
        double periodEndKTimestamp = Type.TIMESTAMP.cast(values[0], appianScriptContext.getSession()).getValue();
        int periodLengthMinutes = Type.INTEGER.cast(values[1], appianScriptContext.getSession()).getValue();
        // The third argument is cast straight to a text array, with no conversion through Type.
        String[] modelUuidsArr = (String[]) values[2].getValue();

        // An empty uuid list returns an empty list at once, without calling the converter or the
        // search service.
        if (modelUuidsArr.length == 0) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        }

        Map<String, String> modelUuidToNameMap;
        // Any failure of the name lookup surfaces as an insufficient-privileges error, whatever
        // its cause. The caught exception is not attached to it.
        try {
            modelUuidToNameMap = uuidConverter.getModelUuidToNameMap(modelUuidsArr, appianScriptContext);
        } catch (Exception e) {
            throw new AppianRuntimeException(ErrorCode.PROCESS_MODEL_INSUFFICIENT_PRIVILEGES, "N/A");
        }

        List<String> modelUuids = List.of(modelUuidsArr);

        // The window end is truncated to the whole minute, so 10:07:45 becomes 10:07.
        Instant currentPeriodTo = Instant.ofEpochMilli(Cast.toJavaTimestamp(periodEndKTimestamp)).truncatedTo(ChronoUnit.MINUTES);
        // Subtracting periodLengthMinutes - 1 in long arithmetic makes the window span
        // periodLengthMinutes minute marks, counting both ends. For 60 and an end of 10:07 the
        // start is 09:08.
        Instant currentPeriodFrom = currentPeriodTo.minus(periodLengthMinutes - 1L, ChronoUnit.MINUTES);
        // The previous window ends one full period earlier, one minute before currentPeriodFrom,
        // so the windows abut without overlap. Continuing the example, it runs from 08:08 to
        // 09:07.
        Instant previousPeriodTo = currentPeriodTo.minus(periodLengthMinutes, ChronoUnit.MINUTES);
        Instant previousPeriodFrom = previousPeriodTo.minus(periodLengthMinutes - 1L, ChronoUnit.MINUTES);

        List<ProcessHistoryAggregationsDocument> aggregations = aggregationSearchService.getAggregationsByBucketRangeForModels(
                currentPeriodFrom,
                currentPeriodTo,
                modelUuids);

        List<ProcessHistoryAggregationsDocument> previousAggregations = aggregationSearchService.getAggregationsByBucketRangeForModels(
                previousPeriodFrom,
                previousPeriodTo,
                modelUuids);

        // Collectors.toMap throws IllegalStateException if the previous-window results contain two
        // documents for the same model uuid.
        Map<String, ProcessHistoryAggregationsDocument> previousAggregationsByUuid = previousAggregations.stream()
                .collect(Collectors.toMap(
                        ProcessHistoryAggregationsDocument::getProcessModelUuid,
                        Function.identity()));

        List<ImmutableDictionary> modelsWithData = new ArrayList<>();
        // Only models that have a document in the current window appear in the result. A model
        // with data only in the previous window is left out.
        for (ProcessHistoryAggregationsDocument modelAggregation : aggregations) {
            String modelUuid = modelAggregation.getProcessModelUuid();
            // This is null when the model had no document in the previous window.
            ProcessHistoryAggregationsDocument previousAggregation = previousAggregationsByUuid.get(modelUuid);

            // The counts are narrowed to int with a plain cast. The name is whatever the converter
            // map holds for the uuid, which may be null.
            Value<?>[] mapValues = new Value[] {
                    Type.STRING.valueOf(modelUuid),
                    Type.STRING.valueOf(modelUuidToNameMap.get(modelAggregation.getProcessModelUuid())),
                    Type.INTEGER.valueOf((int) modelAggregation.getStartedInstancesCount()),
                    Type.INTEGER.valueOf((int) modelAggregation.errorCount()),
                    Type.INTEGER.valueOf((int) modelAggregation.getCompletedProcessInstances()),
                    Type.INTEGER.valueOf((int) modelAggregation.getRequestedProcessInstances()),
                    Type.DOUBLE.valueOf(modelAggregation.getAverageDurationDays()),
                    Type.DOUBLE.valueOf(previousAggregation == null ? null : previousAggregation.getAverageDurationDays())
            };
            modelsWithData.add(new ImmutableDictionary(RESULT_MAP_KEYS, mapValues));
        }
        // Latency is recorded only when the evaluation reaches this point.
        ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordAggregateProcessModelsLatency(stopwatch);

        return Type.LIST_OF_MAP.valueOf(modelsWithData.toArray(new ImmutableDictionary[0]));
    }
}
