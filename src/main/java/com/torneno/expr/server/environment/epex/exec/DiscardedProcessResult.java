package com.torneno.expr.server.environment.epex.exec;

/** Whether the process of an actor goes on or was discarded (stopped), by itself or by a bulk action. */
public enum DiscardedProcessResult {
  CONTINUED,
  DISCARDED,
  DISCARDED_BY_BULK;

  public static boolean isDiscardedState(DiscardedProcessResult result) {
    // CONTINUED and null both count as not discarded.
    return result == DISCARDED || result == DISCARDED_BY_BULK;
  }
}
