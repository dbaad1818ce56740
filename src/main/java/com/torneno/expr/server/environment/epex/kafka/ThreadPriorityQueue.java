package com.torneno.expr.server.environment.epex.kafka;

/**
 * The worker threads ordered by how many partitions they run: the head is the one that runs the
 * fewest; a thread's priority decreases as it is given a partition.
 */
public interface ThreadPriorityQueue {
  void add(WorkerThreadIdentifier workerThreadIdentifier);

  /**
   * Called when the thread is given a partition.
   */
  void decreasePriority(WorkerThreadIdentifier workerThreadIdentifier);

  /**
   * Called when a partition is taken from the thread.
   */
  void increasePriority(WorkerThreadIdentifier workerThreadIdentifier);

  /**
   * The thread with the fewest partitions. It stays in the queue.
   */
  WorkerThreadIdentifier peek();
}
