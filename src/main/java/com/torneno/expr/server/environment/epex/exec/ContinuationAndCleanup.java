/*
 * Immutable pair of an optional follow-up ActorRequestEvaluable and a cleanup-on-inactive flag,
 * both fixed at construction and only read afterwards.
 */
package com.torneno.expr.server.environment.epex.exec;

import java.util.Optional;

final class ContinuationAndCleanup {
  private final Optional<ActorRequestEvaluable> continuation;
  private final boolean cleanupOnInactive;

  public ContinuationAndCleanup(Optional<ActorRequestEvaluable> continuation, boolean cleanupOnInactive) {
    this.continuation = continuation;
    this.cleanupOnInactive = cleanupOnInactive;
  }

  public Optional<ActorRequestEvaluable> getContinuation() {
    return continuation;
  }

  public boolean isCleanupOnInactive() {
    return cleanupOnInactive;
  }
}
