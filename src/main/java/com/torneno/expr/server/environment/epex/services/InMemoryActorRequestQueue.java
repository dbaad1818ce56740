package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exec.InMemoryQueueType;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;

import java.util.List;

/** The in-memory queues of actor requests of a partition. */
public interface InMemoryActorRequestQueue {
  /**
   * Puts the request on the named queue only; getQueueSize and remove work on one queue at a time.
   */
  void enqueueTo(PendingActorRequest actorRequest, InMemoryQueueType destinationQueue);

  /** The next request of the in-memory queue, or null. */
  PendingActorRequest poll();

  /** Takes every request of the queue. */
  List<PendingActorRequest> remove(InMemoryQueueType destinationQueue);

  void clear();

  int getQueueSize(InMemoryQueueType destinationQueue);
}
