/*
 * Supplies the Kafka client settings for the actor request topics: producer, consumer and admin
 * Properties, topic-level configs, and key and value serializers. Each Properties builder first
 * chooses bootstrap servers from the multi-tenant topology or from KafkaConnector, then sets its
 * client options, and lets MultiTenantTopicManager add security settings last. Producer and
 * consumer settings are paired for transactions. The producer is idempotent, uses acks=all and
 * carries a transactional id, and consumers read only committed records and commit offsets
 * manually. All members are static, and the class cannot be instantiated.
 */
package com.torneno.expr.server.environment.epex.kafka;

import static com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology.multiTenantPrefix;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ISOLATION_LEVEL_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.TRANSACTIONAL_ID_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.TRANSACTION_TIMEOUT_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.process.kafka.KafkaConnector;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.CooperativeStickyAssignor;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.log4j.Logger;

/**
 * Provides the Kafka configuration properties for Actor Request Topics
 */
public final class KafkaActorRequestQueueConfigs {
  private static final String GROUP_ID_BASE = "epex_";
  /**
   * The main consumer group id is built from "epex_MAIN", passed through multiTenantPrefix, and
   * computed once when the class loads.
   */
  private static final String GROUP_ID_MAIN = multiTenantPrefix(GROUP_ID_BASE + "MAIN");
  /**
   * Computed once per class load from System.nanoTime, so all consumers in one JVM share a test
   * group, while a later load almost surely gets a new group with no committed offsets.
   */
  private static final String GROUP_ID_TEST = GROUP_ID_BASE + "TEST_" + System.nanoTime();

  private static final Logger LOG = Logger.getLogger(KafkaActorRequestQueueConfigs.class);

  private KafkaActorRequestQueueConfigs() {}

  /*
   * Multi-tenant environments take the bootstrap servers from MultiTenantKafkaTopology,
   * all others from KafkaConnector.
   */
  private static void setBootstrapServerConfigs(Properties props, String configName) {
    if (MultiTenantKafkaTopology.isMultiTenant()) {
      props.setProperty(configName, MultiTenantKafkaTopology.getBootstrapServers());
    } else {
      props.setProperty(configName, KafkaConnector.getInstance().getBootstrapServers());
    }
  }

  /**
   * The caller supplies producerTransactionalId; the transaction timeout, max block time and
   * reconnect backoffs come from config.
   */
  public static Properties getProducerProperties(EPExConfiguration config, String producerTransactionalId) {
    Properties pp = new Properties();
    setBootstrapServerConfigs(pp, BOOTSTRAP_SERVERS_CONFIG);
    pp.setProperty(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    pp.setProperty(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    pp.setProperty(TRANSACTIONAL_ID_CONFIG, producerTransactionalId);
    pp.setProperty(TRANSACTION_TIMEOUT_CONFIG, Long.toString(config.getTransactionTimeoutMs()));
    pp.setProperty(ACKS_CONFIG, "all"); // required for transactions
    pp.setProperty(ENABLE_IDEMPOTENCE_CONFIG, "true"); // required for transactions
    pp.setProperty(CLIENT_ID_CONFIG, "epexProducer");
    pp.setProperty(ProducerConfig.MAX_BLOCK_MS_CONFIG, Integer.toString(config.getMaxBlockMs()));
    pp.setProperty(ProducerConfig.RECONNECT_BACKOFF_MS_CONFIG, Long.toString(config.getProducerReconnectBackoffMs()));
    pp.setProperty(ProducerConfig.RECONNECT_BACKOFF_MAX_MS_CONFIG, Long.toString(config.getProducerReconnectBackoffMaxMs()));
    MultiTenantTopicManager.maybeAddSecurityConfigs(pp);
    return pp;
  }

  public static Properties getConsumerProperties(EPExConfiguration config) {
    Properties cp = new Properties();
    setBootstrapServerConfigs(cp, BOOTSTRAP_SERVERS_CONFIG);
    cp.setProperty(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    cp.setProperty(VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    // Test runs use the per-load test group, so they never join the main group or commit offsets
    // for it.
    final String groupId = KafkaConnector.getInstance().isRunningInTest() ? GROUP_ID_TEST : GROUP_ID_MAIN;
    cp.setProperty(ConsumerConfig.GROUP_ID_CONFIG, groupId);
    cp.setProperty(ISOLATION_LEVEL_CONFIG, "read_committed"); // required for transactions
    cp.setProperty(ENABLE_AUTO_COMMIT_CONFIG, "false");      // required for transactions
    // If HOSTNAME is unset the hostname part is empty, giving "epexConsumer--" followed by a UUID;
    // the random UUID makes each call's client id distinct.
    String hostname = MoreObjects.firstNonNull(System.getenv().get("HOSTNAME"), "");
    cp.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, "epexConsumer-" + hostname + "-" + UUID.randomUUID());
    cp.setProperty(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, String.valueOf(config.getSessionTimeoutMs()));
    cp.setProperty(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, String.valueOf(config.getHeartbeatIntervalMs()));
    cp.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, Long.toString(config.getMaxPollIntervalOverrideMs()));
    final String logMessageMaxRecords = "Setting consumer.max.poll.records to " + config.getMaxPollRecords();
    LOG.info(logMessageMaxRecords);
    KafkaNonSensitiveLogger.nsInfoKafkaConsumerMaxPollRecords(config.getMaxPollRecords());
    cp.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(config.getMaxPollRecords()));
    // Without this flag, the consumer keeps Kafka's default partition assignment strategy.
    if (config.useKafkaCooperativeAssignment()) {
      cp.setProperty(ConsumerConfig.PARTITION_ASSIGNMENT_STRATEGY_CONFIG, CooperativeStickyAssignor.class.getName());
    }
    // A group with no committed offset for a partition starts from the oldest retained record
    // instead of only new ones.
    cp.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    cp.setProperty(ConsumerConfig.RECONNECT_BACKOFF_MAX_MS_CONFIG, Long.toString(config.getConsumerReconnectBackoffMaxMs()));
    cp.setProperty(ConsumerConfig.RECONNECT_BACKOFF_MS_CONFIG, Long.toString(config.getConsumerReconnectBackoffMs()));
    MultiTenantTopicManager.maybeAddSecurityConfigs(cp);
    return cp;
  }

  /**
   * Every topic gets CreateTime timestamps, the time set by the producer; multi-tenant topics also
   * enable remote storage and keep at most 104857600 bytes (100 MiB) or 3600000 ms (one hour)
   * locally.
   */
  public static Map<String, String> getTopicProperties() {
    ImmutableMap.Builder<String,String> builder = ImmutableMap.builder();
    builder.put(TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG, "CreateTime");
    if(MultiTenantKafkaTopology.isMultiTenant()) {
      //We've currently hardcoded values necessary for Tiered Storage to work and should come up
      //with a better solution
      final String TIERED_STORAGE_LOCAL_RETENTION_BYTES = "104857600";
      final String TIERED_STORAGE_LOCAL_RETENTION_MS = "3600000";
      final String REMOTE_STORAGE_ENABLE = "true";

      builder.put("remote.storage.enable", REMOTE_STORAGE_ENABLE);
      builder.put("local.retention.ms", TIERED_STORAGE_LOCAL_RETENTION_MS);
      builder.put("local.retention.bytes", TIERED_STORAGE_LOCAL_RETENTION_BYTES);
    }
    return builder.build();
  }

  /**
   * Returns a new AdminClient on each call; the caller owns it and must close it.
   */
  public static AdminClient getActorRequestKafkaAdminClient() {
    Properties adminClientProperties = new Properties();
    setBootstrapServerConfigs(adminClientProperties, AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG);
    adminClientProperties.setProperty(CLIENT_ID_CONFIG, "epexAdmin");
    MultiTenantTopicManager.maybeAddSecurityConfigs(adminClientProperties);
    return AdminClient.create(adminClientProperties);
  }

  /**
   * Each of these serializer and deserializer factory methods returns a new instance per call.
   */
  public static Serializer<String> keySerializer() {
    return new StringSerializer();
  }

  public static Deserializer<String> keyDeserializer() {
    return new StringDeserializer();
  }

  public static Serializer<SerializableObject> valueSerializer() {
    return new EPExKafkaValueSerializer();
  }

  /**
   * Ignores the topic and delegates to the value's own serialize method, so the bytes are whatever
   * SerializableObject produces.
   */
  private static final class EPExKafkaValueSerializer implements Serializer<SerializableObject> {
    @Override
    public byte[] serialize(String topic, SerializableObject epExKafkaSerializableValue) {
      return epExKafkaSerializableValue.serialize();
    }
  }
}
