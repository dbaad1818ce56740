package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;

import java.util.List;

/** Cancels EPEx processes. */
public interface CancelAutoscaleProcess {
  /** Cancels each process of the request; true for each one cancelled. */
  List<Boolean> cancel(CancelRequest cancelRequest);

  /** Cancels the processes of the model that the filter matches; true when the request is accepted. */
  boolean bulkCancel(String pmUuid, ControlFilter filter, ControlSignalManager controlSignalManager);
}
