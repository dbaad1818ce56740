/*
 * Reads process start and node end events for a runtime from local history log files. The events
 * are ordered by timestamp and the earliest one is dropped. Process variable queries are not
 * supported and always throw.
 */
package com.torneno.expr.server.environment.epex.metadata.history;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.history.filewriter.EPExProcessHistoryEventLogFileReader;
import com.torneno.expr.server.environment.epex.history.service.HistoryEventRetriever;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class LocalFileHistoryEventRetriever implements HistoryEventRetriever {

    public List<EPExHistoryEvent> fetchProcessStartAndNodeEndEventsByUuid(String processRuntimeUuid) {
        List<EPExHistoryEvent> historyEvents = EPExProcessHistoryEventLogFileReader.scanFilesForHistoryEventsUsingProcessRuntimeUuid(
                processRuntimeUuid);

        // The sort is stable and uses the timestamp only, so events with equal timestamps keep
        // file order. For events at t1 < t2 < t3 the result is [t2, t3]; an empty or one-element
        // scan gives an empty list.
        return historyEvents.stream()
                .sorted(Comparator.comparing(EPExHistoryEvent::historyEventTimestamp)) // Order by timestamp
                .skip(1) // Skip the earliest record
                .collect(Collectors.toList());
    }

    /**
     * Always throws, whatever the arguments.
     */
    public List<EPExHistoryEvent> fetchProcessVariableAssignmentEvents(String processRuntimeUuid, List<String> pvNames, Instant endTime) {
        throw new AutoscaledProcessRuntimeException("The local history file retriever does not support querying for process variables. " +
                "Use the S3 file retriever");
    }
}
