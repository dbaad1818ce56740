package com.torneno.expr.server.environment.epex.logging;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;

/** The side effect log's partition that still has unread side effects after a poll that read none. */
public class NonZeroSideEffectLagException extends RuntimeException {
  /**
   * Asks the consumer for its position while building the message. That call throws if the
   * consumer is not assigned this partition.
   */
  public NonZeroSideEffectLagException(TopicPartition partition, long lag, Consumer<?, ?> consumer) {
    super("Side effect log partition " + partition + " has a lag of " + lag + " at position "
        + consumer.position(partition));
  }
}
