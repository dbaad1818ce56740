package com.torneno.expr.server.environment.epex;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;

import java.util.Locale;

/**
 * EPEx's settings (resource {@code conf/epex.properties}): which stores keep the storage domains'
 * data ({@code primaryDriver}, {@code secondaryDriver}: driver type names), whether actors cache
 * their writes until commit, the size limit of an actor request, and its Kafka topics, producers and
 * consumers.
 */
public class EPExConfiguration extends AbstractConfiguration {
  private static final String RESOURCE_BUNDLE = "conf.epex";
  /**
   * 1,000,000 bytes, the same as the Kafka message size limit's default.
   */
  private static final long DEFAULT_ACTOR_REQUEST_SIZE_LIMIT_BYTES = 1_000_000L;

  public EPExConfiguration() {
    super(RESOURCE_BUNDLE, true);
  }

  public DriverConfig getDriverConfig(StorageDomain storageDomain) {
    String primary = getString("primaryDriver", PrimaryDriverType.DYNAMODB.getName());
    String secondary = getString("secondaryDriver", SecondaryDriverType.NONE.getName());
    // Locale.ROOT keeps upper-casing locale-independent, so "local_dynamodb" always gives
    // LOCAL_DYNAMODB; an unknown name throws IllegalArgumentException. The storage domain is only
    // carried along, not used in the lookup.
    return new DriverConfig(PrimaryDriverType.valueOf(primary.toUpperCase(Locale.ROOT)),
        SecondaryDriverType.valueOf(secondary.toUpperCase(Locale.ROOT)), storageDomain);
  }

  /** Whether an actor's writes are kept in memory until it commits them to the driver. */
  public boolean useDriverCache() {
    return getBoolean("useDriverCache", true);
  }

  /** Whether process data is kept in DynamoDB (the AWS service or a local one). */
  public boolean isDynamoDbEnabled() {
    // Reads the settings anew on each call; any storage domain would give the same primary.
    PrimaryDriverType primary = getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary();
    return primary == PrimaryDriverType.DYNAMODB || primary == PrimaryDriverType.LOCAL_DYNAMODB;
  }

  /** Whether DynamoDB is the local one on {@code localhost:8000} rather than the AWS service. */
  public boolean isLocalDynamoDbEnabled() {
    // True when the flag is set even if the primary store is not DynamoDB, so it can differ from
    // isDynamoDbEnabled.
    return getBoolean("localDynamoDb", false)
        || getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary() == PrimaryDriverType.LOCAL_DYNAMODB;
  }

  public long getActorRequestSizeLimitBytes() {
    return getLong("actorRequestSizeLimitBytes", DEFAULT_ACTOR_REQUEST_SIZE_LIMIT_BYTES);
  }

  /** The days that a completed process's data is kept; negative: kept for good. */
  public int getCompletedProcessStorageTime() {
    return getInt("completedProcessStorageTime", 7);
  }

  /** The days that the data of a process that ended in error is kept; negative: kept for good. */
  public int getErroredProcessStorageTime() {
    return getInt("erroredProcessStorageTime", 30);
  }

  /** The days that a process's history is kept by default. */
  public int getDefaultProcessHistoryRetentionPeriodDays() {
    return getInt("defaultProcessHistoryRetentionPeriodDays", 30);
  }

  /** Whether processes' history (events and variable changes) is kept and can be read. */
  public boolean isProcessHistoryEnabled() {
    return getBoolean("processHistoryEnabled", true);
  }

  /** The main topic of actor requests. */
  public String getTopicName() {
    // The setting holds the bare topic name; the multi-tenant prefix is added on every read.
    return MultiTenantKafkaTopology.multiTenantPrefix(getString("topicName", "epex.actor.request"));
  }

  /** The side effect log: actor requests with side effects, kept until their transaction is done. */
  public String getSideEffectLogTopicName() {
    return MultiTenantKafkaTopology.multiTenantPrefix(getString("sideEffectLogTopicName", "epex.side.effect.log"));
  }

  public int getEPExPartitionCount() {
    return getInt("partitionCount", 4);
  }

  public int getEPExMetadataPartitionCount() {
    return getInt("metadataPartitionCount", 4);
  }

  /** The largest actor request message sent to Kafka; a larger actor goes to the large actor store. */
  public int getKafkaMessageSizeLimitBytes() {
    return getInt("kafkaMessageSizeLimitBytes", 1_000_000);
  }

  public long getTransactionTimeoutMs() {
    return getLong("transactionTimeoutMs", 60_000L);
  }

  public int getMaxBlockMs() {
    return getInt("maxBlockMs", 60_000);
  }

  public long getProducerReconnectBackoffMs() {
    // Reconnect attempts back off from 50 ms, growing up to the 1,000 ms maximum.
    return getLong("producerReconnectBackoffMs", 50L);
  }

  public long getProducerReconnectBackoffMaxMs() {
    return getLong("producerReconnectBackoffMaxMs", 1000L);
  }

  public int getSessionTimeoutMs() {
    return getInt("sessionTimeoutMs", 45_000);
  }

  public int getHeartbeatIntervalMs() {
    // Kept well below the 45,000 ms session timeout; Kafka needs the heartbeat interval lower than
    // the session timeout.
    return getInt("heartbeatIntervalMs", 3000);
  }

  public long getMaxPollIntervalOverrideMs() {
    // The key is maxPollIntervalMs, without "Override"; 300,000 ms is five minutes.
    return getLong("maxPollIntervalMs", 300_000L);
  }

  public int getMaxPollRecords() {
    return getInt("maxPollRecords", 500);
  }

  public boolean useKafkaCooperativeAssignment() {
    return getBoolean("useKafkaCooperativeAssignment", false);
  }

  public long getConsumerReconnectBackoffMs() {
    return getLong("consumerReconnectBackoffMs", 50L);
  }

  public long getConsumerReconnectBackoffMaxMs() {
    return getLong("consumerReconnectBackoffMaxMs", 1000L);
  }

  public long getSideEffectCheckTimeoutMs() {
    return getLong("sideEffectCheckTimeoutMs", 60_000L);
  }

  public long getAggregationTopicRetentionMs() {
    // 604,800,000 ms is 7 days (7 × 24 × 3,600,000).
    return getLong("aggregationTopicRetentionMs", 604_800_000L);
  }

  public long getAggregationTopicRetentionBytes() {
    // -1 sets no size limit on the topic, only the time limit.
    return getLong("aggregationTopicRetentionBytes", -1L);
  }

  /** How many history events of a process the history service reads at a time. */
  public int getHistoryQueryBatchSize() {
    return getInt("historyQueryBatchSize", 100);
  }

  /** The folder of the local history event log files (JSON lines), which the local history retriever scans. */
  public String getHistoryEventLogFolder() {
    return getString("historyEventLogFolder", "logs/epex-history");
  }

  /** Whether this site's topics are on a Kafka cluster shared by several sites. */
  public boolean isMultiTenantKafka() {
    return getBoolean("multiTenantKafka", false);
  }

  public String getMultiTenantKafkaSecurityProtocol() {
    return getString("multiTenantKafkaSecurityProtocol", "SASL_SSL");
  }

  public boolean isControllerEnabled() {
    return getBoolean("controllerEnabled", false);
  }

  /** How long a worker runs actors in one transaction before it yields and commits what it has. */
  public long getExecutorYieldTimeMs() {
    return getLong("executorYieldTimeMs", 60_000L);
  }

  /** Whether an actor's evaluation is cut off after {@link #getActorTimeoutInSeconds()}. */
  public boolean isActorTimeoutEnabled() {
    return getBoolean("actorTimeoutEnabled", true);
  }

  public int getActorTimeoutInSeconds() {
    // 300 s is five minutes; applies only while isActorTimeoutEnabled is true.
    return getInt("actorTimeoutInSeconds", 300);
  }

  public long getMainPollDurationMs() {
    return getLong("mainPollDurationMs", 100L);
  }

  public long getSideEffectPollDurationMs() {
    return getLong("sideEffectPollDurationMs", 100L);
  }

  /** The deepest chain of subprocesses a process may start. */
  public int getMaxSubDepth() {
    return getInt("maxSubDepth", 10);
  }

  /** How many times a looping node of a process may run. */
  public int getMaxInstances() {
    return getInt("maxInstances", 1000);
  }

  /** The most executor replicas the site runs. */
  public int getMaxReplicaCount() {
    return getInt("maxReplicaCount", 1);
  }

  /** The worker threads of the executor's pool. */
  public int getWebappThreadPoolSize() {
    return getInt("webappThreadPoolSize", 2);
  }
}
