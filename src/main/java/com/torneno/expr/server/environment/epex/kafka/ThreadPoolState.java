package com.torneno.expr.server.environment.epex.kafka;

/** The state of the executor's thread pool. */
public enum ThreadPoolState {
  /**
   * The pool's worker threads are running.
   */
  RUNNING,
  /**
   * The pool has been shut down.
   */
  SHUTDOWN
}
