package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.List;

/** Where the flows that follow an actor go: run in memory by the worker, or queued for the transaction's end. */
public interface InMemoryActorRequestFlowHandler extends DriverAccessHandler {
  /**
   * Hands on the requests that follow the given actor request; it may throw IllegalStateException.
   */
  void enqueueOutgoingFlows(ActorRequestEvaluable actorRequestEvaluable, List<ActorRequestEvaluable> outgoingFlows)
      throws IllegalStateException;
}
