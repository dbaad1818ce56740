package com.torneno.expr.server.environment.epex.kafka;

/** An actor request waiting in a queue. */
public interface PendingActorRequest {
  /** When the request was queued, in epoch milliseconds. */
  long getQueuedTime();
}
