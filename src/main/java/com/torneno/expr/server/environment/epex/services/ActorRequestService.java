package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

/** Requests actors: queues their requests to be run. */
public interface ActorRequestService {
  /** Queues the request; returns how many requests were queued. */
  int request(ActorRequestEvaluable actorRequestEvaluable);

  /** Queues the request on the partition given. */
  int request(ActorRequestEvaluable actorRequestEvaluable, Integer partition);
}
