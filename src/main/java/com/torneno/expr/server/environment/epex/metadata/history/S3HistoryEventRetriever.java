/*
 * Reads complete process history from the process event query service. It drains every page of a
 * query, converts the protobuf events and drops those that do not convert. The result is sorted by
 * timestamp, then event index. One method returns start and node end events, the other returns
 * variable assignment events up to an end time. Both log query failures and rethrow them as a
 * generic query service exception.
 */
package com.torneno.expr.server.environment.epex.metadata.history;

import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.queryservice.ProcessEventQueryService;
import com.torneno.epex.queryservice.QueryIterator;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.history.service.HistoryEventRetriever;
import com.torneno.expr.server.environment.epex.metadata.history.util.ProcessEventProtobufConversionUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for retrieving process history events from the process event query service
 */
public class S3HistoryEventRetriever implements HistoryEventRetriever {

    private static final Logger LOG = LoggerFactory.getLogger(S3HistoryEventRetriever.class);

    private final ProcessEventQueryService processEventQueryService;

    public S3HistoryEventRetriever(ProcessEventQueryService processEventQueryService) {
        // A null service fails here at construction instead of on the first query.
        this.processEventQueryService = Objects.requireNonNull(processEventQueryService);
    }

    @Override
    public List<EPExHistoryEvent> fetchProcessStartAndNodeEndEventsByUuid(String processRuntimeUuid) {
        List<EPExHistoryEvent> events = Lists.newArrayList();
        // The configured batch size only sets the page size; the loop below still reads every
        // page.
        int batchSize = ConfigurationFactory.getConfiguration(EPExConfiguration.class).getHistoryQueryBatchSize();
        try {
            QueryIterator iterator = processEventQueryService.queryProcessStartAndNodeEndEvents(processRuntimeUuid, batchSize);

            // Keeps fetching pages until the iterator is exhausted, so the whole history is held
            // in memory at once.
            while (iterator.hasNext()) {
                events.addAll(transform(iterator.next().events()).toList());
            }
        } catch (Exception e){
            LOG.error(e.getMessage(), e);
            // The caught exception is only logged; the thrown one is created without it.
            throw AutoscaledProcessMonitoringException.createGenericQueryServiceException();
        }

        // Sort by timestamp and index
        events.sort(
                Comparator.comparing(EPExHistoryEvent::historyEventTimestamp)
                        .thenComparing(EPExHistoryEvent::eventIndex)
        );

        LOG.debug("Found {} history events for process {}", events.size(), processRuntimeUuid);
        return events;
    }

    @Override
    public List<EPExHistoryEvent> fetchProcessVariableAssignmentEvents(String processRuntimeUuid, List<String> pvNames, Instant endTime) {
        List<EPExHistoryEvent> events = Lists.newArrayList();

        try {
            // No batch size is passed for variable queries; the variable names and the end time
            // limit the results.
            QueryIterator iterator = processEventQueryService.queryProcessVariableAssignmentEvents(processRuntimeUuid, pvNames, endTime);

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

        LOG.debug("Found {} PV history events for process {}", events.size(), processRuntimeUuid);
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
