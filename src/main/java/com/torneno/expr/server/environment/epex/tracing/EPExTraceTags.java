/*
 * Holds the attribute key strings attached to trace spans, such as counts, strategy and byte
 * sizes; these values are the keys recorded in traces.
 */
package com.torneno.expr.server.environment.epex.tracing;

/**
 * Shared constants for EPEx trace tags.
 */
public final class EPExTraceTags {
  public static final String KAFKA_COMMIT_TRANSACTION_RESULT_COUNT_TAG_NAME = "resultCount";
  public static final String PROCESS_ACTORS_COUNT_TAG_NAME = "actorCount";
  public static final String STRATEGY_TAG_NAME = "strategy";
  public static final String NUM_BYTES_TAG_NAME = "numBytes";
  public static final String POLL_SIDE_EFFECT_POLL_COUNT_TAG_NAME = "sideEffectPollCount";
  public static final String NUMBER_OF_DRIVER_KEYS = "numDriverKeys";


  /**
   * Prevent Instantiation.
   */
  private EPExTraceTags() {
  }
}
