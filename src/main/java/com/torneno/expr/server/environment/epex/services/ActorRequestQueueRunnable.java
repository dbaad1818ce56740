package com.torneno.expr.server.environment.epex.services;

/** A thread of the executor's pool: the poller or a worker. It runs until asked to shut down. */
public interface ActorRequestQueueRunnable extends Runnable {
  /** Lets the runnable run again (before it is handed to a thread). */
  void initiateResume();

  /** Asks the runnable to stop after what it is doing. */
  void initiateShutdown();

  /** Whether the runnable has stopped. */
  boolean isShutdown();

  /** Closes the runnable's Kafka clients, when it did not stop in time. */
  void closeResources();

  /**
   * Adds a check run before work; removePredicate takes it away again.
   */
  void addPredicate(PrePredicate prePredicate);

  void removePredicate(PrePredicate prePredicate);

  /**
   * The counterpart of addPredicate for checks run after work.
   */
  void addPostPredicate(PostPredicate postPredicate);

  void removePostPredicate(PostPredicate postPredicate);
}
