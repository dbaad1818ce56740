package com.torneno.expr.server.environment.epex.logging;

import org.apache.kafka.common.TopicPartition;

/** The side effect log's partition whose lag could not be known: its side effects may be unread. */
public class SideEffectLagException extends RuntimeException {
  public SideEffectLagException(TopicPartition partition) {
    super("Could not get the lag of side effect log partition " + partition);
  }

  /**
   * The end offset was known here, but the lag still could not be worked out.
   */
  public SideEffectLagException(TopicPartition partition, long endOffset) {
    super("Could not get the lag of side effect log partition " + partition + " whose end offset is " + endOffset);
  }

  /**
   * The only constructor that keeps a cause, so the underlying exception's stack trace is
   * preserved.
   */
  public SideEffectLagException(TopicPartition partition, Throwable cause) {
    super("Could not get the end offsets of side effect log partition " + partition, cause);
  }
}
