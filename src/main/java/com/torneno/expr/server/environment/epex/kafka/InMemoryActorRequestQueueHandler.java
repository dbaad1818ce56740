package com.torneno.expr.server.environment.epex.kafka;

import java.util.List;

/** The in-memory queues of a worker's partitions, as its transactions take from them. */
public interface InMemoryActorRequestQueueHandler {
  /** Whether requests wait to run in memory. */
  boolean hasActorsToProcess();

  /** Takes the partition's requests with side effects, or else their continuations. */
  List<PendingActorRequest> dequeuePendingSideEffects(int partition) throws IllegalStateException;

  /** Takes the partition's asynchronous subprocess requests. */
  List<PendingActorRequest> dequeuePendingAsyncRequests(int partition) throws IllegalStateException;

  /** Takes every request of the partition not yet run, when the worker yields. */
  List<PendingActorRequest> dequeuePendingActorRequestsForYield(int partition) throws IllegalStateException;

  /** Queues side effects written to the side effect log to run in memory. */
  void enqueueWrittenSideEffects(int partition, List<PendingActorRequest> pendingActorRequests)
      throws IllegalStateException;

  /** Drops the driver access of a root runtime whose data is committed. */
  void clearActorScope(int partition, String scope);
}
