package com.torneno.expr.server.environment.epex.metrics;

import io.prometheus.client.Counter;

/** Metrics of the actor requests that the queue pollers read. */
public final class ServerActorRequestQueueMetricsCollectorImpl extends ActorExecutorMetricsCollector {
  public static final ServerActorRequestQueueMetricsCollectorImpl METRICS_COLLECTOR = new ServerActorRequestQueueMetricsCollectorImpl();

  private final Counter actorPreparationFailures = buildCounter("actor_preparation_failures",
      "Actor requests read from a queue that could not be prepared");

  private ServerActorRequestQueueMetricsCollectorImpl() {
    super("actor_request_queue");
  }

  public void recordActorPreparationFailure() {
    actorPreparationFailures.inc();
  }
}
