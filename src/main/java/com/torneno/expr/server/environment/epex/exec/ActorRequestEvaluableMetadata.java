package com.torneno.expr.server.environment.epex.exec;

import java.util.Optional;

/** What is known of a request beyond its record: how it was queued and what it runs. */
public interface ActorRequestEvaluableMetadata {
  boolean isExternal();

  boolean hasSideEffects();

  boolean isAsynchronous();

  /**
   * Each Optional here is empty when the builder left its value unset.
   */
  Optional<Integer> getPartition();

  Optional<Long> getKProcessModelId();

  Optional<Long> getEnqueueTimeStamp();

  Optional<String> getRootRuntimeUuid();
}
