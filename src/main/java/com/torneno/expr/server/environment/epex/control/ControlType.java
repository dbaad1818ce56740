package com.torneno.expr.server.environment.epex.control;

/** What a control signal is aimed at: the whole system, one process, or the processes of a model that a filter selects. */
public enum ControlType {
  /**
   * The name is the first part of each cache key, for example PROCESS.p1.
   */
  SYSTEM,
  PROCESS,
  BULK_PROCESS
}
