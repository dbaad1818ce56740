/*
 * Reads process history events for a process runtime. Node events are read one offset-based batch
 * at a time, and process variable assignment events are read up to a given time.
 */
package com.torneno.expr.server.environment.epex.metadata.history;

import com.torneno.epex.queryservice.ProcessEventOffset;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.metadata.history.util.ElasticProcessHistoryBatch;

import java.time.Instant;
import java.util.List;

/**
 * Retrieves process history events for process runtime information.
 */
public interface ElasticProcessHistoryService {

    /**
     * Returns one batch together with the offset to pass on the next call.
     */
    ElasticProcessHistoryBatch getNextBatchOfNodeEvents(String processRuntimeUuid, ProcessEventOffset offset, boolean refresh);

    List<EPExHistoryEvent> getHistoryEventsForProcessVariables(String rootProcessRuntimeUuid, List<String> pvShortNames, Instant latestEventTime);
}
