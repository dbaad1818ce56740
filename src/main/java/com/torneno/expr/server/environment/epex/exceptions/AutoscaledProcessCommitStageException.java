package com.torneno.expr.server.environment.epex.exceptions;

import java.util.Set;

/**
 * A failure at the commit stage of a transaction, with the runtime uuids of the actors whose
 * results it held: when their requests are read again, their errors name this cause.
 */
public class AutoscaledProcessCommitStageException extends AutoscaledProcessRuntimeException {
  /** No failure: it holds no actor. */
  public static final AutoscaledProcessCommitStageException EMPTY_COMMIT_STAGE_EXCEPTION =
      new AutoscaledProcessCommitStageException(null, Set.of());

  private final Set<String> runtimeUuids;

  public AutoscaledProcessCommitStageException(Throwable cause, Set<String> runtimeUuids) {
    // A null cause gives an empty message, and a cause with a null message gives "null" through
    // String.valueOf.
    super(cause == null ? "" : String.valueOf(cause.getMessage()), cause);
    // Copied, so later changes to the caller's set do not reach it; Set.copyOf rejects a null set
    // or null elements.
    this.runtimeUuids = Set.copyOf(runtimeUuids);
  }

  public boolean hasRuntimeUuid(String runtimeUuid) {
    return runtimeUuids.contains(runtimeUuid);
  }
}
