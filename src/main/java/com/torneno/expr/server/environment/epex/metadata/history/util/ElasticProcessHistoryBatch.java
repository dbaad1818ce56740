package com.torneno.expr.server.environment.epex.metadata.history.util;

import com.torneno.epex.queryservice.ProcessEventOffset;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;

import java.util.List;

/**
 * Simplified data structure for a history event payload and offset
 */
public record ElasticProcessHistoryBatch(List<EPExHistoryEvent> historyEvents, ProcessEventOffset offset){}
