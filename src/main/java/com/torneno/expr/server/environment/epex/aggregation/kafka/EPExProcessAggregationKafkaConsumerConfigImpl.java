/*
 * Builds the settings for the Kafka consumer that reads process history aggregation records.
 * Tunable values are looked up by property key in the conf.epex.kafka.aggregation bundle through
 * getPositiveInt, each with a fixed default. Group id, client id, offset reset, isolation level
 * and fetch limits are constants. defaultConsumerProperties combines both kinds into one
 * Properties object for a given broker list. The two high-water-mark getters hand out suppliers,
 * so callers get the current setting on each call instead of a value fixed once.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManager;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ISOLATION_LEVEL_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG;

public class EPExProcessAggregationKafkaConsumerConfigImpl extends AbstractConfiguration {

  private static final String RESOURCE_BUNDLE_NAME = "conf.epex.kafka.aggregation";

  // property keys
  private static final String HIGH_WATER_MARK_QUEUE_SIZE_KEY = "consumer.highWaterMark.COUNT";
  /**
   * Read as whole seconds and returned as a double by getHighWaterMarkTimeSeconds.
   */
  private static final String HIGH_WATER_MARK_QUEUE_LATENCY_KEY = "consumer.highWaterMark.CURRENT_PROCESSING_TIME_PERIOD";
  /**
   * Becomes max.poll.records, which caps how many records one poll returns.
   */
  private static final String POLL_BATCH_SIZE_KEY = "consumer.poll.batch.size";
  /**
   * Exposed only through getPollTimeoutMs; unlike the other poll keys it is not copied into the
   * consumer properties.
   */
  private static final String POLL_TIMEOUT_KEY = "consumer.poll.pollTimeoutMs";
  private static final String MAX_POLL_INTERVAL_KEY = "consumer.poll.maxPollIntervalMs";
  private static final String SESSION_TIMEOUT_KEY = "consumer.poll.sessionTimeoutMs";
  private static final String HEARTBEAT_INTERVAL_KEY = "consumer.poll.heartbeatIntervalMs";
  private static final String REQUEST_TIMEOUT_KEY = "consumer.poll.requestTimeoutMs";

  // default kafka config values
  static final String DEFAULT_CLIENT_ID_CONFIG = EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME + "-consumer";
  static final String DEFAULT_AUTO_OFFSET_RESET_CONFIG = "earliest";
  static final String DEFAULT_ISOLATION_LEVEL_CONFIG = "read_committed";

  // default appian config values
  static final int DEFAULT_HIGH_WATER_MARK_TIME_SEC = (int) TimeUnit.SECONDS.toSeconds(1);
  static final int DEFAULT_POLL_BATCH_SIZE = 10000;
  static final int DEFAULT_POLL_TIMEOUT_MS = 10000;
  static final int DEFAULT_HIGH_WATER_MARK_QUEUE_SIZE = 100_000;
  static final int DEFAULT_MAX_POLL_INTERVAL_MS = 300000;
  static final int DEFAULT_SESSION_TIMEOUT_MS = 300000;
  /**
   * Kept far below the session timeout: at the defaults, 100 heartbeat intervals of 3000 ms fit in
   * one 300000 ms session before the consumer is dropped from its group.
   */
  static final int DEFAULT_HEARTBEAT_INTERVAL_MS = 3000;
  /**
   * 10000 ms longer than the default max poll interval of 300000 ms.
   */
  static final int DEFAULT_REQUEST_TIMEOUT_MS = 310000;
  /**
   * 1048576 bytes is 1 MiB per partition per fetch.
   */
  static final int MAX_PARTITION_FETCH_BYTES = 1048576;
  /**
   * The broker may hold a fetch request up to 500 ms while too little data is ready.
   */
  static final int FETCH_MAX_WAIT_MS = 500;


  public EPExProcessAggregationKafkaConsumerConfigImpl() {
    super(RESOURCE_BUNDLE_NAME, true);
  }

  /**
   * Each call of the returned supplier reads the key again, so a changed setting is seen without
   * building a new supplier; the int is widened to long.
   */
  public Supplier<Long> getHighWaterMarkQueueSize() {
    return () -> (long) getPositiveInt(HIGH_WATER_MARK_QUEUE_SIZE_KEY, DEFAULT_HIGH_WATER_MARK_QUEUE_SIZE);
  }

  public Supplier<Double> getHighWaterMarkTimeSeconds() {
    return () -> (double) getPositiveInt(HIGH_WATER_MARK_QUEUE_LATENCY_KEY, DEFAULT_HIGH_WATER_MARK_TIME_SEC);
  }

  public int getPollTimeoutMs() {
    return getPositiveInt(POLL_TIMEOUT_KEY, DEFAULT_POLL_TIMEOUT_MS);
  }

  public int getMaxPollIntervalMs() {
    return getPositiveInt(MAX_POLL_INTERVAL_KEY, DEFAULT_MAX_POLL_INTERVAL_MS);
  }

  public int getRequestTimeoutMs() {
    return getPositiveInt(REQUEST_TIMEOUT_KEY, DEFAULT_REQUEST_TIMEOUT_MS);
  }

  public int getSessionTimeoutMs() {
    return getPositiveInt(SESSION_TIMEOUT_KEY, DEFAULT_SESSION_TIMEOUT_MS);
  }

  public int getNumMessagesPerPoll() {
    return getPositiveInt(POLL_BATCH_SIZE_KEY, DEFAULT_POLL_BATCH_SIZE);
  }

  public int getHeartbeatIntervalMs() {
    return getPositiveInt(HEARTBEAT_INTERVAL_KEY, DEFAULT_HEARTBEAT_INTERVAL_MS);
  }

  /**
   * Auto commit is off, so offsets advance only when the consuming code commits them. With no
   * committed offset the group starts at the earliest record, and read_committed hides records
   * from aborted or still-open transactions. The configurable values are read at call time, so
   * properties built later pick up changed settings.
   */
  public Properties defaultConsumerProperties(final String kafkaHosts) {
    final Properties consumerProperties = new Properties();
    consumerProperties.setProperty(GROUP_ID_CONFIG, EPExHistoryAggregationKafkaConsumerManager.DEFAULT_CONSUMER_GROUP_NAME);
    consumerProperties.setProperty(ENABLE_AUTO_COMMIT_CONFIG, String.valueOf(false));
    consumerProperties.setProperty(MAX_PARTITION_FETCH_BYTES_CONFIG, String.valueOf(MAX_PARTITION_FETCH_BYTES));
    consumerProperties.setProperty(FETCH_MAX_WAIT_MS_CONFIG, String.valueOf(FETCH_MAX_WAIT_MS));
    consumerProperties.setProperty(AUTO_OFFSET_RESET_CONFIG, DEFAULT_AUTO_OFFSET_RESET_CONFIG);
    consumerProperties.setProperty(CLIENT_ID_CONFIG, DEFAULT_CLIENT_ID_CONFIG);
    consumerProperties.setProperty(ISOLATION_LEVEL_CONFIG, DEFAULT_ISOLATION_LEVEL_CONFIG);
    consumerProperties.setProperty(BOOTSTRAP_SERVERS_CONFIG, kafkaHosts);
    consumerProperties.setProperty(MAX_POLL_RECORDS_CONFIG, String.valueOf(getNumMessagesPerPoll()));
    consumerProperties.setProperty(SESSION_TIMEOUT_MS_CONFIG, String.valueOf(getSessionTimeoutMs()));
    consumerProperties.setProperty(MAX_POLL_INTERVAL_MS_CONFIG, String.valueOf(getMaxPollIntervalMs()));
    consumerProperties.setProperty(HEARTBEAT_INTERVAL_MS_CONFIG, String.valueOf(getHeartbeatIntervalMs()));
    consumerProperties.setProperty(REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(getRequestTimeoutMs()));
    // Called only after every other key is set, so it works on the complete property set.
    MultiTenantTopicManager.maybeAddSecurityConfigs(consumerProperties);
    return consumerProperties;
  }
}
