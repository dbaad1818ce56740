package com.torneno.expr.server.environment.epex.exec;

/** The queues of a partition's in-memory actor request queue. */
public enum InMemoryQueueType {
  /** Requests run by the worker in the current transaction. */
  IN_MEMORY,
  /** Requests with side effects, written to the side effect log before they run. */
  SIDE_EFFECTS,
  /** The continuations of requests with side effects, run after the side effects are written. */
  SIDE_EFFECT_CONTINUATIONS,
  /** Asynchronous subprocesses, queued on Kafka when the transaction commits. */
  ASYNC_EPEX_SUBS
}
