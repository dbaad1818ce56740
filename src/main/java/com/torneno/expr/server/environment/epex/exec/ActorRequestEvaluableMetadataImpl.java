/*
 * Answers the request metadata interface from the record's components: the three flags are
 * returned as given, and each nullable component is wrapped in an Optional, so a null becomes
 * empty.
 */
package com.torneno.expr.server.environment.epex.exec;

import java.util.Optional;

/** The metadata of a request, as its builder sets it. */
record ActorRequestEvaluableMetadataImpl(boolean external, boolean sideEffects, boolean asynchronous, Integer partition,
    Long pmid, Long enqueueTimeStamp, String rootRuntimeUuid) implements ActorRequestEvaluableMetadata {

  @Override
  public boolean isExternal() {
    return external;
  }

  @Override
  public boolean hasSideEffects() {
    return sideEffects;
  }

  @Override
  public boolean isAsynchronous() {
    return asynchronous;
  }

  @Override
  public Optional<Integer> getPartition() {
    return Optional.ofNullable(partition);
  }

  @Override
  public Optional<Long> getKProcessModelId() {
    // The process model id comes from the component named pmid; a request built without one gives
    // empty.
    return Optional.ofNullable(pmid);
  }

  @Override
  public Optional<Long> getEnqueueTimeStamp() {
    return Optional.ofNullable(enqueueTimeStamp);
  }

  @Override
  public Optional<String> getRootRuntimeUuid() {
    return Optional.ofNullable(rootRuntimeUuid);
  }
}
