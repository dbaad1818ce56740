/*
 * Copies process history aggregations out of protobuf events and builds the protobuf sections that
 * make up such events. fromProtobufMessage fills a builder through one private setter per message
 * section. Each setter checks that its section is present and otherwise leaves the builder's
 * fields alone. The public static methods build the counts, durations, model info, node counts and
 * error list sections separately. UUIDs pass through ProtobufUtils in both directions, and the
 * error list written by errorAggregationInfo is the one setNodeAggregationMap reads back into a
 * map.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.epex.kafka.protobuf.ProtobufUtils;
import com.torneno.epex.kafka.protobuf.proto.ErrorAggregation;
import com.torneno.epex.kafka.protobuf.proto.ErrorAggregationInfo;
import com.torneno.epex.kafka.protobuf.proto.NodeAggregationCounts;
import com.torneno.epex.kafka.protobuf.proto.ProcessAggregationCounts;
import com.torneno.epex.kafka.protobuf.proto.ProcessAggregationDurations;
import com.torneno.epex.kafka.protobuf.proto.ProcessHistoryAggregationEvent;
import com.torneno.epex.kafka.protobuf.proto.ProcessModelInfo;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationKey;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationValue;
import com.google.protobuf.Timestamp;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for conversions to/from {@link ProcessHistoryAggregationEvent} and {@link ProcessHistoryAggregation}
 */
public final class EPExHistoryAggregationEventProtobufConversionUtils {
    private EPExHistoryAggregationEventProtobufConversionUtils() {}

    public static ProcessHistoryAggregation fromProtobufMessage(ProcessHistoryAggregationEvent historyAggregationEvent) {
        ProcessHistoryAggregation.Builder historyAggregation = new ProcessHistoryAggregation.Builder();

        // Unlike the sections below, the model UUID is copied without a presence check, since a
        // protobuf getter on an unset message field gives its default instance.
        String processModelUuid = ProtobufUtils.protoToString(historyAggregationEvent.getProcessModelInfo().getDefinitionUuid());
        historyAggregation.processModelUuid(processModelUuid);

        // Each setter writes different builder fields, so the order of these calls does not change
        // the result.
        setAggregatorId(historyAggregationEvent, historyAggregation);
        setTimeBucket(historyAggregationEvent, historyAggregation);
        setAggregationCounts(historyAggregationEvent, historyAggregation);
        setAggregationDurations(historyAggregationEvent, historyAggregation);
        setNodeAggregationMap(historyAggregationEvent, historyAggregation);

        return historyAggregation.build();
    }

    private static void setAggregatorId(ProcessHistoryAggregationEvent historyAggregationEvent, ProcessHistoryAggregation.Builder historyAggregation) {
        if (historyAggregationEvent.hasAggregatorId()) {
            historyAggregation.aggregatorId(historyAggregationEvent.getAggregatorId().getIdKeyString());
        }
    }

    private static void setTimeBucket(ProcessHistoryAggregationEvent historyAggregationEvent, ProcessHistoryAggregation.Builder historyAggregation) {
        // Both the storage info and its timestamp must be present; if either is missing, no time
        // bucket is set.
        if (historyAggregationEvent.hasTimeBucketStorageInfo() && historyAggregationEvent.getTimeBucketStorageInfo().hasBucketTimestamp()) {
            Timestamp timestamp = historyAggregationEvent.getTimeBucketStorageInfo().getBucketTimestamp();
            // Seconds and nanos combine into one instant; for example, seconds 10 and nanos
            // 500000000 give 10.5 seconds after the epoch.
            historyAggregation.timeBucket(Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos()));
        }
    }

    private static void setAggregationCounts(ProcessHistoryAggregationEvent historyAggregationEvent, ProcessHistoryAggregation.Builder historyAggregation) {
        if (historyAggregationEvent.hasProcessAggregationCounts()) {
            ProcessAggregationCounts processAggregationCounts = historyAggregationEvent.getProcessAggregationCounts();
            historyAggregation.startedProcessInstances(processAggregationCounts.getProcessInstancesStartedCount());
            historyAggregation.completedProcessInstances(processAggregationCounts.getProcessInstancesCompletedCount());
            historyAggregation.requestedProcessInstances(processAggregationCounts.getProcessInstancesRequestedCount());
            historyAggregation.erroredProcessInstances(processAggregationCounts.getProcessInstancesErroredCount());

            // Node counts are read inside the process-counts check with no check of their own, so
            // nodesStarted is copied only when process counts are present, and it comes out as 0
            // if the node section is unset.
            NodeAggregationCounts nodeAggregationCounts = historyAggregationEvent.getNodeAggregationCounts();
            historyAggregation.nodesStarted(nodeAggregationCounts.getNodesStartedCount());
        }
    }

    private static void setAggregationDurations(ProcessHistoryAggregationEvent historyAggregationEvent, ProcessHistoryAggregation.Builder historyAggregation) {
        if (historyAggregationEvent.hasProcessAggregationDurations()) {
            ProcessAggregationDurations processAggregationDurations = historyAggregationEvent.getProcessAggregationDurations();
            historyAggregation.totalProcessInstanceDurationMs(processAggregationDurations.getTotalProcessInstanceDurationMillis());
            historyAggregation.totalProcessWaitDurationMs(processAggregationDurations.getTotalProcessWaitDurationMillis());
        }
    }

    private static void setNodeAggregationMap(ProcessHistoryAggregationEvent historyAggregationEvent, ProcessHistoryAggregation.Builder historyAggregation) {
        if (historyAggregationEvent.hasErrorAggregationInfo()) {
            // If two list items give equal keys, put keeps the later item's count and process
            // UUID.
            Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorAggregationMap = new HashMap<>();
            historyAggregationEvent.getErrorAggregationInfo().getErrorAggregationsList()
                    .forEach(item -> nodeErrorAggregationMap.put(
                            new ErrorAggregationKey(ProtobufUtils.protoToString(item.getNodeDefinitionUuid()), item.getErrorMessage()),
                            new ErrorAggregationValue(item.getErrorCount(), ProtobufUtils.protoToString(item.getProcessUuid()))));

            historyAggregation.nodeErrorAggregationMap(nodeErrorAggregationMap);
        }
    }

    /**
     * The requested count, which the reader copies, is not set here and stays at the protobuf
     * default of 0.
     */
    public static ProcessAggregationCounts processAggregationCounts(int processInstancesStarted, int processInstancesCompleted, int processInstancesErrored) {
        return ProcessAggregationCounts.newBuilder()
                .setProcessInstancesStartedCount(processInstancesStarted)
                .setProcessInstancesCompletedCount(processInstancesCompleted)
                .setProcessInstancesErroredCount(processInstancesErrored)
                .build();
    }

    public static ProcessAggregationDurations processAggregationDurations(long totalProcessInstanceDurationMillis, long totalProcessWaitDurationMillis) {
        return ProcessAggregationDurations.newBuilder()
                .setTotalProcessInstanceDurationMillis(totalProcessInstanceDurationMillis)
                .setTotalProcessWaitDurationMillis(totalProcessWaitDurationMillis)
                .build();
    }

    public static ProcessModelInfo processModelInfo(String definitionUuid) {
        return ProcessModelInfo.newBuilder()
                .setDefinitionUuid(ProtobufUtils.toProtoUuid(definitionUuid))
                .build();
    }

    /**
     * Entries are added in the map's iteration order, and an empty map gives an info message with
     * no aggregations.
     */
    public static ErrorAggregationInfo errorAggregationInfo(Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorAggregationMap) {
        ErrorAggregationInfo.Builder nodeErrorAggregationInfo = ErrorAggregationInfo.newBuilder();

        nodeErrorAggregationMap.forEach((errorAggregationKey, errorAggregationValue) ->
                nodeErrorAggregationInfo.addErrorAggregations(toProtobufErrorAggregation(errorAggregationKey, errorAggregationValue)));

        return nodeErrorAggregationInfo.build();
    }

    /**
     * Splits key and value back into one protobuf entry, mirroring the lambda in
     * setNodeAggregationMap.
     */
    private static ErrorAggregation toProtobufErrorAggregation(ErrorAggregationKey key, ErrorAggregationValue aggregation) {
        return ErrorAggregation.newBuilder()
                .setNodeDefinitionUuid(ProtobufUtils.toProtoUuid(key.nodeDefinitionUuid()))
                .setErrorMessage(key.errorMessage())
                .setErrorCount(aggregation.getErrorCount())
                .setProcessUuid(ProtobufUtils.toProtoUuid(aggregation.getProcessUuid()))
                .build();
    }

    /**
     * Only the started count is set; this is the section setAggregationCounts reads nodesStarted
     * from.
     */
    public static NodeAggregationCounts nodeAggregationCounts(int nodesStarted) {
        NodeAggregationCounts.Builder aggregationCounts = NodeAggregationCounts.newBuilder();

        aggregationCounts.setNodesStartedCount(nodesStarted);

        return aggregationCounts.build();
    }
}
