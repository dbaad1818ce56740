package com.torneno.process;

import com.torneno.core.data.ImmutableDictionary;

/** Continues a process of the process engine that awaited an EPEx subprocess. */
public final class ProcessInstanceContinuationKParentInformation {
  /** The actor definition uuid of the continuation of a process engine's process. */
  public static final String K_CONTINUATION_UUID = "k-process-continuation";

  private ProcessInstanceContinuationKParentInformation() {}

  /** Hands the subprocess's results to the awaiting process; the process engine is not part of this server. */
  public static void continueFromMap(ImmutableDictionary stackMap, ImmutableDictionary actionResultMap) {
    // Every call throws, whatever the maps hold, so no awaiting process is continued from this
    // server.
    throw new UnsupportedOperationException("The process engine is not part of this server");
  }
}
