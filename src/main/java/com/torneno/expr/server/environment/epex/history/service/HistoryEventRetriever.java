package com.torneno.expr.server.environment.epex.history.service;

import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;

import java.time.Instant;
import java.util.List;

/** Retrieves the history events of a process, in the order they happened. */
public interface HistoryEventRetriever {

  /** The process's start event and the end events of its nodes. */
  List<EPExHistoryEvent> fetchProcessStartAndNodeEndEventsByUuid(String processRuntimeUuid);

  /** The process's events that assigned any of the process variables, before the end time. */
  List<EPExHistoryEvent> fetchProcessVariableAssignmentEvents(String processRuntimeUuid, List<String> pvNames, Instant endTime);
}
