package com.torneno.expr.server.environment.epex.metadata.kafka;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 *   Config for the Consumer that registers the kafka consumers for the process metadata messages.
 *
 * @see EPExMetadataKafkaConsumer
 */
public interface EPExMetadataKafkaConsumerConfig {
  /**
   * Defaults are 1 second of processing time, 10,000 messages per poll and 100,000 queued
   * messages.
   */
  public static final int DEFAULT_HIGH_WATER_MARK_TIME_SEC = (int) TimeUnit.SECONDS.toSeconds(1);
  public static final int DEFAULT_POLL_BATCH_SIZE = 10000;
  public static final int DEFAULT_HIGH_WATER_MARK_QUEUE_SIZE = 100000;

  public Supplier<Long> getHighWaterMarkQueueSize();
  public Supplier<Double> getHighWaterMarkTimeSeconds();
  public int getNumMessagesPerPoll();
}
