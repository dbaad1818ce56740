package com.torneno.epex.queryservice;

import com.torneno.epex.queryservice.exceptions.QueryException;

import java.time.Instant;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Queries the stored history events of a process. */
public interface ProcessEventQueryService {

  /** The process's start and node end events, in batches of the size, from the first. */
  QueryIterator queryProcessStartAndNodeEndEvents(@NotNull String processUuid, int batchSize) throws QueryException;

  /**
   * The same events from the offset a previous batch returned; on refresh the process's event bins
   * are looked up again (a running process may have new ones), else the ones of the offset are read.
   */
  QueryIterator queryProcessStartAndNodeEndEventsFromOffset(
      @NotNull String processUuid, int batchSize, @NotNull ProcessEventOffset eventOffset, boolean shouldRefresh)
      throws QueryException;

  /**
   * The process's events before the time that assigned any of the process variables, each holding only
   * those variables' assignments; one batch for each batch of variable names.
   */
  QueryIterator queryProcessVariableAssignmentEvents(String processUuid, List<String> pvNames, Instant exclusiveUntil);
}
