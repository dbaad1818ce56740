/*
 * Integration tests against a running Kafka broker. They provision the EPEx topics, write actor
 * requests through the transactional producer and read them back through the EPEx consumers. They
 * also check that bytes are encrypted on the topic when the encryption toggle is on, and cover the
 * large-actor store path, the metadata topic and multi-tenant naming. Settings come from
 * settings(run) and are cleared after every test, so each test sees only the configuration it set.
 * roundTrip is the shared path: create topics, enqueue and commit on partition 0 of the main
 * topic, then poll back with the main consumer and, when asked, a raw byte consumer.
 * producerFactory and decryptingWrapper read the same toggle, so writer and reader agree on
 * encryption under the current settings.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.encryption.EncryptionClient;
import com.appian.kafka.DefaultTopicManagerSelector;
import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaMetricsCollector;
import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.TopicConfiguration;
import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.encryption.client.EncryptionClientLoader;
import com.torneno.expr.server.environment.epex.kafka.DecryptingDeserializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducer;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicsImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExMainKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExSideEffectLogKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EncryptingSerializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.KafkaActorRequestQueueConfigs;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactoryImpl;
import com.torneno.expr.server.environment.epex.kafka.KafkaRecordReferenceImpl;
import com.torneno.expr.server.environment.epex.kafka.SerializableObject;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExProcessMetadataKafkaMessageHandler;
import com.torneno.expr.server.environment.epex.services.exceptions.ActorRequestQueueRuntimeException;
import com.torneno.process.kafka.AppianKafkaAdminClientFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.tracing.SafeTracer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * EPEx on the Kafka broker of {@code localhost:9092}: topic provisioning, actor requests through the
 * transactional producer and back through the EPEx consumers (plain and encrypted). Each test works
 * on topics of its own.
 */
public class EPExKafkaTest {
  /**
   * A fresh UUID for each test instance; JUnit creates one instance per test method. It goes into
   * topic names, transactional ids and consumer group names.
   */
  private final String run = UUID.randomUUID().toString();

  /**
   * The base settings give topic names that embed the run id, two partitions per actor topic and
   * the test-run flag; more adds extra key/value pairs.
   */
  public static Properties settings(String run, String... more) {
    Properties settings = new Properties();
    settings.setProperty("conf.epex.topicName", "epex.test." + run + ".main");
    settings.setProperty("conf.epex.sideEffectLogTopicName", "epex.test." + run + ".sideeffects");
    settings.setProperty("conf.epex.partitionCount", "2");
    settings.setProperty("conf.kafka.runningInTest", "true");
    // Pairs are read two at a time, so an odd number of extra arguments throws
    // ArrayIndexOutOfBoundsException at the last key.
    for (int i = 0; i < more.length; i += 2) {
      settings.setProperty(more[i], more[i + 1]);
    }
    return settings;
  }

  @AfterEach
  void resetSettings() {
    // Empty settings, so a later test's configuration holds only what that test sets.
    ConfigurationFactory.setSettings(new Properties());
  }

  /** Creates the EPEx topics as the Spring wiring does: the topic manager of the configured topology. */
  public static void initializeTopics(Collection<? extends EPExKafkaTopic> topics) {
    // The topology comes from calling the Spring config's provider method directly, with no
    // application context.
    KafkaTopology topology = new AppianTopologySpringConfig().kafkaTopologyProvider().getKafkaTopology();
    // Only topics that also implement TopicConfiguration feed the Kafka configuration; every topic
    // is still passed to EPExKafkaTopicsImpl for creation.
    List<TopicConfiguration> configurations = topics.stream()
        .filter(TopicConfiguration.class::isInstance).map(TopicConfiguration.class::cast).toList();
    TopicManager topicManager = new TopicManager(topology,
        new KafkaTopicConfiguration(KafkaInAeSpringConfig.buildKafkaConfiguration(configurations)));
    new EPExKafkaTopicsImpl(new DefaultTopicManagerSelector(topicManager, topology), new ArrayList<>(topics)).initialize();
  }

  private static List<EPExKafkaTopic> actorRequestTopics() {
    // Built from the current settings, so this must run after setSettings, or the topic names will
    // not carry the run id.
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    return List.of(EPExKafkaTopicConfiguration.create(config), EPExSideEffectLogKafkaTopicConfiguration.create(config),
        new EPExMetadataKafkaTopicConfiguration());
  }

  @Test
  void topicsOfTheConfigurationsAreCreatedWithTheirPartitionsAndSettings() throws Exception {
    ConfigurationFactory.setSettings(settings(run));
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    initializeTopics(actorRequestTopics());
    initializeTopics(actorRequestTopics()); // idempotent

    try (AdminClient admin = AppianKafkaAdminClientFactory.getAdminClient()) {
      Map<String, TopicDescription> topics = admin.describeTopics(
          List.of(config.getTopicName(), config.getSideEffectLogTopicName())).allTopicNames().get();
      // Both actor topics get the two partitions set in settings.
      assertEquals(2, topics.get(config.getTopicName()).partitions().size());
      assertEquals(2, topics.get(config.getSideEffectLogTopicName()).partitions().size());
      // The metadata topic has a fixed name and the configured metadata partition count,
      // independent of the test's setting of 2.
      assertEquals(config.getEPExMetadataPartitionCount(), admin.describeTopics(List.of(EPExMetadataKafkaTopic.FULL_TOPIC_NAME))
          .allTopicNames().get().get(EPExMetadataKafkaTopic.FULL_TOPIC_NAME).partitions().size());
      ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, config.getTopicName());
      Config topicConfig = admin.describeConfigs(List.of(resource)).all().get().get(resource);
      // A topic-level property applied at creation: message timestamps are the producer's create
      // time.
      assertEquals("CreateTime", topicConfig.get("message.timestamp.type").value());
    }
  }

  @Test
  void aTopicThatCannotBeCreatedFailsWithoutRetrying() {
    ConfigurationFactory.setSettings(settings(run));
    EPExKafkaTopic invalid = new EPExKafkaTopic() {
      public String getTopicName() {
        // A space and '!' fall outside the characters Kafka allows in topic names, so creation
        // must fail.
        return "not a valid topic name!";
      }

      public int getNumPartitions() {
        return 1;
      }
    };
    // The creation failure surfaces as the suite's runtime exception, not as a Kafka exception.
    assertThrows(AppianRuntimeException.class, () -> initializeTopics(List.of(invalid)));
  }

  @Test
  void anActorRequestIsReadBackByTheEPExConsumer() {
    ConfigurationFactory.setSettings(settings(run));
    // No raw bytes are requested, so only the decoded runtime uuid is compared.
    assertEquals(List.of("runtime-1"), roundTrip(List.of(actorRequest("runtime-1")), new InMemoryLargeActorStore(), null));
  }

  @Test
  void withMskEncryptionOnTheRequestIsEncryptedOnTheTopicAndDecryptedByTheConsumer() {
    ConfigurationFactory.setSettings(settings(run, "conf.features.epexMskEncryptionEnabled", "true"));
    List<byte[]> rawValues = new ArrayList<>();
    assertEquals(List.of("runtime-2"), roundTrip(List.of(actorRequest("runtime-2")), new InMemoryLargeActorStore(), rawValues));
    // The JSON the request would be stored as without encryption.
    String json = Type.ACTOR_REQUEST_EVAL.valueOf(actorRequest("runtime-2")).toJson();
    // The raw bytes on the topic must differ from that JSON.
    assertNotEquals(json, new String(rawValues.get(0), StandardCharsets.UTF_8));
    // ISO-8859-1 maps each byte to one char, so the plaintext uuid would be found at any position
    // in the bytes; it must not appear.
    assertTrue(new String(rawValues.get(0), StandardCharsets.ISO_8859_1).indexOf("runtime-2") < 0);
  }

  @Test
  void anActorOverTheMessageSizeLimitGoesToTheLargeActorStoreAndIsReadBackThroughIt() {
    // With a 200-byte limit, the request with a 300-character uuid is over it and the one holding
    // "small" is not.
    ConfigurationFactory.setSettings(settings(run, "conf.epex.kafkaMessageSizeLimitBytes", "200"));
    InMemoryLargeActorStore store = new InMemoryLargeActorStore();
    Record large = actorRequest("x".repeat(300));
    // Both come back in enqueue order, the large one read through its pointer into the store.
    assertEquals(List.of("x".repeat(300), "small"), roundTrip(List.of(large, actorRequest("small")), store, null));
    // Only the large request was put into the store.
    assertEquals(1, store.actors.size());
  }

  @Test
  void onlyActorRequestRecordsAreEnqueuedAndARejectedOneAbortsTheTransaction() {
    ConfigurationFactory.setSettings(settings(run));
    initializeTopics(actorRequestTopics());
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    // A record of another type, sort info with two fields, which the producer must reject.
    Record notARequest = new Record(Type.getType(com.torneno.suiteapi.common.paging.SortInfo.QNAME), new Object[] {"f", 1});
    // The transactional id includes the run id, so each test uses its own transaction.
    EPExKafkaProducer producer = producerFactory(new InMemoryLargeActorStore()).createTransactionalKafkaProducer("test-" + run);
    try {
      // The valid first request does not save the batch: enqueue throws when it reaches the
      // second.
      assertThrows(ActorRequestQueueRuntimeException.class,
          () -> producer.enqueue(List.of(actorRequest("a"), notARequest), config.getTopicName()));
      // After the failed enqueue the transaction is aborted, so commit throws
      // IllegalStateException.
      assertThrows(IllegalStateException.class, producer::commit);
    } finally {
      // Closed in finally so the producer is released even when an assertion fails.
      producer.close();
    }
  }

  @Test
  void processMetadataSentThroughAWorkersMetadataProducerIsReadBackByTheMetadataTopicsHandler() throws Exception {
    ConfigurationFactory.setSettings(settings(run, "conf.features.epexMskEncryptionEnabled", "true"));
    initializeTopics(actorRequestTopics());
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    KafkaEPExMetadataSerializationHelper helper = new TextMetadataHelper();
    // The handler decrypts under the same toggle the producer used, then turns the bytes back into
    // text through the helper.
    EPExMetadataKafkaTopic topic = new EPExMetadataKafkaTopic(
        new EPExProcessMetadataKafkaMessageHandler(helper, decryptingWrapper().withDecryption(new ByteArrayDeserializer())));

    // Producers for the main and side-effect topics; the lambda returns null for every topic name
    // it is given.
    KafkaProducers producers = KafkaProducersFactoryImpl.createFactory(producerFactory(new InMemoryLargeActorStore()))
        .create(config.getTopicName(), config.getSideEffectLogTopicName(), name -> null);
    try {
      EPExKafkaProducer producer = producers.getMetadataProducer(1);
      // The record key is the run id, and the value is the text's UTF-8 bytes from the helper.
      producer.enqueueMetadataRecord(topic.getTopicName(), run, helper.asSerializable(new TextMetadata(run)));
      // Committed, and the producers closed, before any consumer is registered.
      producer.commit();
    } finally {
      producers.closeProducers();
    }

    // The processor callback writes this list and the wait loop below reads it, possibly from
    // different threads, so it needs a thread-safe list.
    List<ProcessMetadata> read = new CopyOnWriteArrayList<>();
    KafkaTopology topology = new AppianTopologySpringConfig().kafkaTopologyProvider().getKafkaTopology();
    // No topic properties are given here, since the topic was already created above.
    TopicManager topicManager = new TopicManager(topology, new KafkaTopicConfiguration(Map.of()));
    try (KafkaTopicManager ktm = new KafkaTopicManager(new DefaultTopicManagerSelector(topicManager, topology), List.of(topic))) {
      // Group and client names carry the run id.
      ktm.registerQueueConsumer(topic.getTopicName(), "test-" + run, 100, () -> 1L, () -> 0.1, new NoMetrics(),
          new KafkaConsumerProcessor<ProcessMetadata>() {
            public int processMessages(List<ProcessMetadata> messages) {
              // The metadata topic name is fixed rather than per run, so records of other runs may
              // arrive; only this run's text is kept.
              messages.stream().filter(new TextMetadata(run)::equals).forEach(read::add);
              // Reports the whole batch as processed, counting the records it ignored.
              return messages.size();
            }

            public Class<ProcessMetadata> getSupportedMessageType() {
              return ProcessMetadata.class;
            }

            public void overrideConsumerProperties(Properties consumerProperties) {
              // The topic's extra properties are applied to the consumer as well.
              topic.addAdditionalProducerProperties(consumerProperties);
            }
          }, "test-" + run);
      // Waits up to 30 s for the record; closing the manager at the end of the try stops the
      // consumer.
      long deadline = System.currentTimeMillis() + 30_000;
      while (read.isEmpty() && System.currentTimeMillis() < deadline) {
        Thread.sleep(100);
      }
    }
    // Exactly one matching record: a duplicate delivery would fail here.
    assertEquals(List.of(new TextMetadata(run)), read);
  }

  @Test
  void multiTenantTopicsGroupsAndClientsCarryTheSitesPrefixAndSecurity() {
    // Multi-tenant mode with site id 7 and the SSL security protocol.
    ConfigurationFactory.setSettings(settings(run, "conf.epex.multiTenantKafka", "true", "conf.deployment.siteId", "7",
        "conf.epex.multiTenantKafkaSecurityProtocol", "SSL"));
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    // The prefix is "site" plus the site id, put in front of the configured topic name.
    assertEquals("site7.epex.test." + run + ".main", config.getTopicName());
    Properties producer = KafkaActorRequestQueueConfigs.getProducerProperties(config, "p1");
    assertEquals("SSL", producer.getProperty("security.protocol"));
    // In multi-tenant mode the topic properties include remote storage.
    assertEquals("true", KafkaActorRequestQueueConfigs.getTopicProperties().get("remote.storage.enable"));

    // Same run with plain settings: the prefix, the security protocol and the remote storage
    // property all go, leaving only the timestamp type.
    ConfigurationFactory.setSettings(settings(run));
    config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    assertEquals("epex.test." + run + ".main", config.getTopicName());
    assertEquals(null, KafkaActorRequestQueueConfigs.getProducerProperties(config, "p1").getProperty("security.protocol"));
    assertEquals(Map.of("message.timestamp.type", "CreateTime"), KafkaActorRequestQueueConfigs.getTopicProperties());
  }

  /** Metadata of one text, written as its UTF-8 bytes (the product's helpers write history events). */
  record TextMetadata(String text) implements ProcessMetadata {}

  static final class TextMetadataHelper implements KafkaEPExMetadataSerializationHelper {
    public SerializableObject asSerializable(ProcessMetadata processMetadata) {
      // The serializable object produces its bytes only when called; deserialize reverses it, so
      // any text round-trips unchanged.
      return () -> ((TextMetadata) processMetadata).text().getBytes(StandardCharsets.UTF_8);
    }

    public ProcessMetadata deserialize(byte[] bytes) {
      return new TextMetadata(new String(bytes, StandardCharsets.UTF_8));
    }
  }

  /**
   * Discards both metrics, so a consumer can be registered without a real collector.
   */
  static final class NoMetrics implements KafkaMetricsCollector {
    public void incrementConsumerRecreation(String topicName) {
    }

    public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    }
  }

  static Record actorRequest(String runtimeUuid) {
    // The runtime uuid sits at index 3, which roundTrip reads back; the other fields are set to
    // fixed values.
    return new Record(Type.ACTOR_REQUEST_EVAL, new Object[] {null, null, null, runtimeUuid, "1", null, -1, null, null,
        null, 0, null, null, null});
  }

  static EncryptionClient encryptionClientIfOn() {
    // The toggle is read from the current settings on each call, and a client is returned only
    // when it is on.
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).isEPExMSKEncryptionEnabled()
        ? EncryptionClientLoader.getEncryptionClientInstance() : null;
  }

  /** The producer factory as the Spring wiring makes it: encrypting when MSK encryption is on. */
  static EPExKafkaProducerFactory producerFactory(LargeActorStore store) {
    EncryptionClient client = encryptionClientIfOn();
    return new EPExKafkaProducerFactory(new SafeTracer(),
        client == null ? EncryptingSerializerWrapper.identity() : EncryptingSerializerWrapper.createWrapper(client), store);
  }

  static DecryptingDeserializerWrapper decryptingWrapper() {
    EncryptionClient client = encryptionClientIfOn();
    // Mirrors producerFactory, so the reader decrypts only when the writer encrypted.
    return client == null ? DecryptingDeserializerWrapper.identity() : DecryptingDeserializerWrapper.createWrapper(client);
  }

  /**
   * Enqueues the requests on partition 0 of the main topic through {@link KafkaActorRequestQueue} and
   * commits; reads them back with the EPEx main consumer and returns their runtime uuids.
   */
  private List<String> roundTrip(List<Record> requests, LargeActorStore store, List<byte[]> rawValues) {
    // Topics are created first so the producer and consumers find them.
    initializeTopics(actorRequestTopics());
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    TopicPartition partition = new TopicPartition(config.getTopicName(), 0);
    EPExKafkaProducer producer = producerFactory(store).createTransactionalKafkaProducer("test-" + run);
    try {
      KafkaActorRequestQueue queue = KafkaActorRequestQueue.create(partition, config.getSideEffectLogTopicName(), producer);
      // enqueueAndCommit returns how many requests it enqueued, which must be all of them.
      assertEquals(requests.size(), queue.enqueueAndCommit(requests, 0));
    } finally {
      // The transaction is already committed, so the producer can be closed before reading.
      producer.close();
    }
    List<String> runtimeUuids = new ArrayList<>();
    try (Consumer<String, String> consumer = new EPExMainKafkaConsumerFactory(decryptingWrapper()).createConsumer()) {
      // Assigned directly to partition 0 rather than subscribed.
      consumer.assign(List.of(partition));
      for (ConsumerRecord<String, String> record : poll(consumer, requests.size())) {
        // Going through the record reference lets a request kept in the large-actor store be
        // fetched back by its pointer; the third argument is the position after the record.
        String json = KafkaRecordReferenceImpl.of(record, store, record.offset() + 1).getRecord().value();
        Record request = (Record) Type.ACTOR_REQUEST_EVAL.fromJson(json);
        // Index 3 is where actorRequest put the runtime uuid.
        runtimeUuids.add((String) request.getAtIndex(3));
      }
    }
    if (rawValues != null) {
      // A byte consumer with no decryption, to see what is actually stored on the topic.
      try (Consumer<byte[], byte[]> raw = new KafkaConsumer<>(rawConsumerProperties(), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
        raw.assign(List.of(partition));
        poll(raw, requests.size()).forEach(record -> rawValues.add(record.value()));
      }
    }
    return runtimeUuids;
  }

  static Properties rawConsumerProperties() {
    Properties properties = new Properties();
    properties.setProperty("bootstrap.servers", "localhost:9092");
    // Records of aborted transactions are skipped, and records of open transactions are not
    // returned until they commit.
    properties.setProperty("isolation.level", "read_committed");
    // With no stored offset, reading starts at the partition's first record.
    properties.setProperty("auto.offset.reset", "earliest");
    return properties;
  }

  /**
   * Polls in 200 ms steps until count records arrive or 30 s pass, then asserts the exact count;
   * one poll may bring more than count, which also fails.
   */
  static <K, V> List<ConsumerRecord<K, V>> poll(Consumer<K, V> consumer, int count) {
    List<ConsumerRecord<K, V>> records = new ArrayList<>();
    long deadline = System.currentTimeMillis() + 30_000;
    while (records.size() < count && System.currentTimeMillis() < deadline) {
      consumer.poll(Duration.ofMillis(200)).forEach(records::add);
    }
    assertEquals(count, records.size());
    return records;
  }

  /** Keeps large actors in memory, by the pointer's text. */
  static final class InMemoryLargeActorStore implements LargeActorStore {
    /**
     * Keyed by the pointer's text, which storeActor makes.
     */
    final Map<String, Record> actors = new HashMap<>();

    @Override
    public DataPointer storeActor(Record actor) {
      // Each call makes a fresh random key, so storing an equal actor twice keeps two entries.
      String key = "actor/" + UUID.randomUUID();
      actors.put(key, actor);
      return new DataPointer() {
        public <T> Box<T> fetch(Type<T> type) {
          // Looks the key up at fetch time, so it sees deletions made after storing.
          return Box.of(type.getStorageClass().cast(actors.get(key)));
        }

        public String value() {
          return key;
        }
      };
    }

    @Override
    public Box<Record> getActor(DataPointer dataPointer) {
      Record actor = actors.get(dataPointer.value());
      // An unknown pointer gives an empty box rather than null.
      return actor == null ? Box.empty() : Box.of(actor);
    }

    @Override
    public void deleteActors(List<DataPointer> dataPointers) {
      // Pointers not in the map are skipped, since Map.remove ignores missing keys.
      dataPointers.forEach(pointer -> actors.remove(pointer.value()));
    }
  }
}
