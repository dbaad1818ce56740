package com.torneno.expr.server.environment.epex.kafka;

/** The queue between the poller and the worker threads. */
public interface WorkerThreadQueue {
  /** Stops handing out the side effect log's records of the partition. */
  void removeSideEffectPartition(int partition);
}
