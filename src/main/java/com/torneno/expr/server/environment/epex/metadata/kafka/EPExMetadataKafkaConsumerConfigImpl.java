/*
 * Supplies the metadata consumer's poll batch size and high-water-mark limits from the
 * conf.epex.kafka.metadata resource bundle, and falls back to the interface defaults through
 * getPositiveInt.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.torneno.common.config.AbstractConfiguration;

import java.util.function.Supplier;

/**
 *   Config for the Consumer that registers the kafka consumers for the process metadata messages,
 * read from the resource bundle.
 *
 * @see EPExMetadataKafkaConsumer
 */
public class EPExMetadataKafkaConsumerConfigImpl extends AbstractConfiguration implements EPExMetadataKafkaConsumerConfig {
  private final static String RESOURCE_BUNDLE_NAME = "conf.epex.kafka.metadata";
  private static final String HIGH_WATER_MARK_QUEUE_SIZE_KEY = "consumer.highWaterMark.COUNT";
  private static final String HIGH_WATER_MARK_QUEUE_LATENCY_KEY = "consumer.highWaterMark.CURRENT_PROCESSING_TIME_PERIOD";
  private static final String POLL_BATCH_SIZE_KEY = "consumer.poll.batch.size";

  public EPExMetadataKafkaConsumerConfigImpl() { super(RESOURCE_BUNDLE_NAME, true);}

  @Override
  public Supplier<Long> getHighWaterMarkQueueSize() {
    // The supplier calls getPositiveInt on each get, so the value is looked up per call, and the
    // int widens to long, e.g. the default 100000 becomes 100000L.
    return () -> (long) getPositiveInt(HIGH_WATER_MARK_QUEUE_SIZE_KEY, DEFAULT_HIGH_WATER_MARK_QUEUE_SIZE);
  }

  @Override
  public Supplier<Double> getHighWaterMarkTimeSeconds() {
    // Seconds are kept as an int and widened to double, so the default of 1 second yields 1.0.
    return () -> (double) getPositiveInt(HIGH_WATER_MARK_QUEUE_LATENCY_KEY, DEFAULT_HIGH_WATER_MARK_TIME_SEC);
  }

  @Override
  public int getNumMessagesPerPoll() {
    return getPositiveInt(POLL_BATCH_SIZE_KEY, DEFAULT_POLL_BATCH_SIZE);
  }
}
