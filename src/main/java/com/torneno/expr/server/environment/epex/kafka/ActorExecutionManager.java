package com.torneno.expr.server.environment.epex.kafka;

/**
 * A worker's state between Kafka transactions: the in-memory queues and driver accesses of the
 * partitions it runs, and when it should yield.
 */
public interface ActorExecutionManager
    extends InMemoryActorRequestFlowHandler, InMemoryActorRequestQueueHandler, DriverAccessHandler {
  /** The next request to run in memory, or null. */
  PendingActorRequest pollPartitions();

  /**
   * Adds a partition whose requests this worker then runs.
   */
  void assignPartition(int partition);

  /**
   * Unlike clearPartition, which keeps the partition assigned.
   */
  void removePartition(int partition);

  /** Drops what the partition holds (queued requests, cached data) but keeps it assigned. */
  void clearPartition(int partition);

  /** Starts the time the worker may run before it yields. */
  void resetYieldTimer();

  /** Whether the worker has run for the executor's yield time. */
  boolean shouldYieldExecution();

  boolean isShutdown();

  void initiateResume();

  /**
   * Shutdown and resume are only requested here; isShutdown reports the state.
   */
  void initiateShutdown();
}
