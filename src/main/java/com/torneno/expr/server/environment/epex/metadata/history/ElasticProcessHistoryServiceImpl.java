/*
 * Reads process history from the process event query service and turns protobuf events into
 * EPExHistoryEvent lists. Node events are fetched one page per call, and the caller threads the
 * returned offset back in to continue. Variable assignment events are read in full in one call.
 * Both paths drop events that cannot be converted and sort by timestamp, then event index. Any
 * query failure is logged and rethrown as a generic query service exception.
 */
package com.torneno.expr.server.environment.epex.metadata.history;

import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.queryservice.ProcessEventOffset;
import com.torneno.epex.queryservice.ProcessEventQueryService;
import com.torneno.epex.queryservice.QueryIterator;
import com.torneno.epex.queryservice.QueryResponse;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.metadata.history.util.ElasticProcessHistoryBatch;
import com.torneno.expr.server.environment.epex.metadata.history.util.ProcessEventProtobufConversionUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ElasticProcessHistoryService} backed by the process event query service.
 */
public class ElasticProcessHistoryServiceImpl implements ElasticProcessHistoryService {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticProcessHistoryServiceImpl.class);
    private final ProcessEventQueryService processEventQueryService;

    public ElasticProcessHistoryServiceImpl(ProcessEventQueryService processEventQueryService){
        this.processEventQueryService = processEventQueryService;
    }

    @Override
    public ElasticProcessHistoryBatch getNextBatchOfNodeEvents(String processRuntimeUuid, ProcessEventOffset offset, boolean refresh) {
        // The batch size is read from configuration on every call, so a change takes effect on the
        // next batch.
        int batchSize = ConfigurationFactory.getConfiguration(EPExConfiguration.class).getHistoryQueryBatchSize();
        QueryResponse queryResponse = null;
        try {
            QueryIterator queryIterator;
            // A null offset starts from the beginning of the history; the refresh flag is only
            // used when continuing from an offset.
            if (offset == null) {
                queryIterator = processEventQueryService.queryProcessStartAndNodeEndEvents(processRuntimeUuid, batchSize);
            } else {
                queryIterator = processEventQueryService.queryProcessStartAndNodeEndEventsFromOffset(processRuntimeUuid, batchSize, offset, refresh);
            }

            // Only the first page of the iterator is taken, so each call returns at most one
            // batch.
            if (queryIterator.hasNext()) {
                queryResponse = queryIterator.next();
            }
        } catch (Exception e){
            LOG.error(e.getMessage(), e);
            // The new exception is created without the caught one, so the cause is only visible in
            // the log line above.
            throw AutoscaledProcessMonitoringException.createGenericQueryServiceException();
        }

        List<EPExHistoryEvent> events = Lists.newArrayList();
        // With no page returned, the batch is empty and keeps the caller's offset, so the next
        // call asks from the same place.
        if(queryResponse == null){
            return new ElasticProcessHistoryBatch(events, offset);
        }
        // Events that do not convert are dropped, so a batch can hold fewer events than the page
        // did.
        events.addAll(transform(queryResponse.events())
                .toList());

        // Now sort by timestamp and index
        events.sort(
                Comparator.comparing(EPExHistoryEvent::historyEventTimestamp)
                        .thenComparing(EPExHistoryEvent::eventIndex)
        );

        // The response offset marks where the next call should continue.
        return new ElasticProcessHistoryBatch(events, queryResponse.offset());
    }

    @Override
    public List<EPExHistoryEvent> getHistoryEventsForProcessVariables(String processRuntimeUuid, List<String> processVariables, Instant endTime) {
        List<EPExHistoryEvent> events = Lists.newArrayList();
        try {
            // Unlike the node-event path, every page is drained here and no batch size is passed.
            QueryIterator iterator = processEventQueryService.queryProcessVariableAssignmentEvents(processRuntimeUuid, processVariables, endTime);

            while (iterator.hasNext()) {
                events.addAll(transform(iterator.next().events()).toList());
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw AutoscaledProcessMonitoringException.createGenericQueryServiceException();
        }

        // Sort by timestamp and index
        events.sort(
                Comparator.comparing(EPExHistoryEvent::historyEventTimestamp)
                        .thenComparing(EPExHistoryEvent::eventIndex)
        );

        return events;
    }

    /**
     * Converts each protobuf event and keeps only those whose conversion returned a value.
     */
    private Stream<EPExHistoryEvent> transform(Collection<ProcessEvent> processEvents) {
        return processEvents.stream()
                .map(ProcessEventProtobufConversionUtils::toEPExHistoryEvent)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }
}
