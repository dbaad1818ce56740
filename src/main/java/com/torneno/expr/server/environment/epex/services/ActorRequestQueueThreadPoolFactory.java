package com.torneno.expr.server.environment.epex.services;

/** Makes the executor's pool over the main topic and the side effect log. */
public interface ActorRequestQueueThreadPoolFactory {
  /**
   * Both topic names are needed: the main topic and the side effect log.
   */
  ActorRequestQueueThreadPool create(String mainTopicName, String sideEffectLogTopicName);
}
