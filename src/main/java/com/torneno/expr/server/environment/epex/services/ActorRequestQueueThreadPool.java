package com.torneno.expr.server.environment.epex.services;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** The executor's pool: a poller of the actor request topics and the workers that run the actors. */
public interface ActorRequestQueueThreadPool {
  /** Starts the poller and the workers. */
  void execute();

  boolean hasExecuted();

  void shutdown();

  /**
   * Like shutdown, but bounded by the timeout; a runnable still running afterwards can have its
   * resources closed.
   */
  void shutdown(long timeout, TimeUnit unit);

  /** Suspends or resumes the pool as the system control signal says. */
  void handleControlSignals();

  Collection<ActorRequestQueueRunnable> getWorkerRunnables();

  /**
   * Predicates set on the pool, like those on each runnable.
   */
  void addPredicate(PrePredicate prePredicate);

  void removePredicate(PrePredicate prePredicate);

  void addPostPredicate(PostPredicate postPredicate);

  void removePostPredicate(PostPredicate postPredicate);
}
