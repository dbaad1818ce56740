/*
 * Runs the history aggregation consumer against a Kafka broker and checks what reaches its
 * processor. Each test replaces the global settings, creates the aggregation topic and sends one
 * encrypted protobuf aggregation event through send(). consume() then runs the consumer's runnable
 * on its own thread until a condition holds or a minute passes, and shuts it down. A recording
 * processor keeps only the aggregations of the test's model. The digest test instead wires the
 * program's own processor to a search service from Spring and waits for a mail file.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.encryption.EncryptionClient;
import com.appian.encryption.LocalKmsEncryptionClient;
import com.appian.kafka.DefaultTopicManagerSelector;
import com.appian.kafka.KafkaTopicManager;
import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.common.config.ServiceManagerSpringConfig;
import com.torneno.common.monitoring.AutoscaledNodeExecutionAggregateDataCollector;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.epex.kafka.protobuf.proto.ProcessHistoryAggregationEvent;
import com.torneno.epex.kafka.protobuf.proto.StorageInfo;
import com.torneno.expr.server.ExpressionServerMain;
import com.torneno.expr.server.environment.epex.EPExKafkaTest;
import com.torneno.expr.server.environment.epex.email.EmailQueryService;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationKey;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationValue;
import com.torneno.expr.server.environment.epex.email.EmailService;
import com.torneno.expr.server.environment.epex.email.InMemoryDigestEmailDataStore;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;
import com.torneno.expr.server.environment.epex.spring.EPExHistoryAggregationsSearchServerSpringConfig;
import com.torneno.process.kafka.KafkaConnector;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.tracing.SafeTracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * The history aggregation consumer on the broker of {@code localhost:9092}: an aggregation message
 * written to the aggregation topic (encrypted) is read, decrypted and handed to the processor; the
 * program's processor keeps its counts in the search repo and e-mails its errors as a digest.
 */
class EPExHistoryAggregationConsumerTest {
  /**
   * One metrics recorder is shared by every runnable the tests start.
   */
  private static final EPExHistoryAggregationsMetricsRecorder METRICS = new EPExHistoryAggregationsMetricsRecorder();
  /**
   * The model uuid is fixed so the digest can be checked for the link and the name built from it.
   */
  private static final String SHIP_ORDER_MODEL = "0002e5a1-7c3b-4d2e-8f10-6a4b2c9d0101";
  /**
   * Fixed when the class loads and cut to the start of its minute. Every event sent and the search
   * lookup use this value, so they fall in the same bucket.
   */
  private static final Instant BUCKET = Instant.now().truncatedTo(ChronoUnit.MINUTES);
  /**
   * The same client encrypts what send() writes and backs every deserializer, so the messages
   * decrypt.
   */
  private final EncryptionClient encryptionClient = new LocalKmsEncryptionClient(null);

  @AfterEach
  void resetSettings() {
    // Tests replace the global settings; an empty set is put back here so none leak into the next
    // test.
    ConfigurationFactory.setSettings(new Properties());
  }

  @Test
  void anAggregationRecordIsConsumedByTheHistoryAggregationConsumer() throws Exception {
    // The settings come from EPExKafkaTest and are given a new random uuid in each test.
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(UUID.randomUUID().toString()));
    EPExKafkaTest.initializeTopics(List.of(new EPExHistoryAggregationKafkaTopicConfiguration()));
    String modelUuid = UUID.randomUUID().toString();
    // Sends one event with 3 started instances and no errors.
    send(EPExHistoryAggregationEventProtobufConversionUtils.processModelInfo(modelUuid), 3, Map.of());

    RecordingProcessor processor = new RecordingProcessor(modelUuid);
    // Waits until the processor has kept a record of this model.
    consume(processor, () -> !processor.required.isEmpty());
    assertEquals(1, processor.required.size());
    assertEquals(3, processor.required.get(0).getStartedProcessInstances());
    // The best-effort step is handed the same records as the required step.
    assertEquals(processor.required, processor.bestEffort);
  }

  @Test
  void anOffsetCommitThatFailsOnceIsRetriedSoTheRecordIsNotConsumedAgain() throws Exception {
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(UUID.randomUUID().toString()));
    EPExKafkaTest.initializeTopics(List.of(new EPExHistoryAggregationKafkaTopicConfiguration()));
    String modelUuid = UUID.randomUUID().toString();
    send(EPExHistoryAggregationEventProtobufConversionUtils.processModelInfo(modelUuid), 3, Map.of());

    RecordingProcessor processor = new RecordingProcessor(modelUuid);
    // failed marks the single injected failure; commits counts the commitSync calls that reached
    // the broker.
    AtomicBoolean failed = new AtomicBoolean();
    AtomicInteger commits = new AtomicInteger();
    // the first commit fails as one that times out on the broker does; the later ones reach the broker
    consume(processor, () -> !processor.required.isEmpty() && commits.get() > 0, consumer -> (Consumer<Void, ProcessHistoryAggregation>)
        Proxy.newProxyInstance(Consumer.class.getClassLoader(), new Class<?>[] {Consumer.class}, (proxy, method, args) -> {
          // Every consumer the factory makes is replaced by a proxy, and only commitSync is
          // handled differently.
          boolean commit = method.getName().equals("commitSync");
          // compareAndSet lets exactly one commit, the first, throw the timeout.
          if (commit && failed.compareAndSet(false, true)) {
            throw new TimeoutException("the commit timed out");
          }
          try {
            // All other calls, including later commits, go to the real consumer.
            Object result = method.invoke(consumer, args);
            commits.addAndGet(commit ? 1 : 0);
            return result;
          } catch (InvocationTargetException e) {
            // The reflective wrapper is removed, so the runnable sees the consumer's own
            // exception, as it would without the proxy.
            throw e.getCause();
          }
        }));
    // The failure was injected and the commit was retried, yet the record was handed over only
    // once.
    assertTrue(failed.get());
    assertEquals(1, processor.required.size());
  }

  @Test
  void aMessageThatIsNotAnAggregationIsSkipped() {
    ProcessHistoryAggregationDeserializer deserializer = new ProcessHistoryAggregationDeserializer(encryptionClient, new SafeTracer());
    // Bytes that decrypt but are not an aggregation give null, and so do bytes that were never
    // encrypted.
    assertNull(deserializer.deserialize("topic", encryptionClient.encrypt(new byte[] {(byte) 0xff, 0x01})));
    assertNull(deserializer.deserialize("topic", new byte[] {1, 2, 3}));
  }

  @Test
  void anAggregationWithErrorsIsCountedInTheSearchRepoAndEMailedToTheModelsAdministratorsAsADigest(@TempDir Path mail)
      throws Exception {
    // Starts from the program's own settings and adds the test's on top: mail is written as files
    // to the temporary folder, and e-mail alerting is switched on.
    Properties settings = ExpressionServerMain.loadSettings(null);
    settings.putAll(EPExKafkaTest.settings(UUID.randomUUID().toString(), "notifications.folder", mail.toString(),
        "conf.features.epexEmailAlertingEnabled", "true"));
    ConfigurationFactory.setSettings(settings);
    EPExKafkaTest.initializeTopics(List.of(new EPExHistoryAggregationKafkaTopicConfiguration()));
    // The uuid makes the error text unique, so digest() finds this test's mail among any others in
    // the folder.
    String error = "Division by zero " + UUID.randomUUID();
    // Sends one error aggregate with a count of 2. send() sums the error counts into the process
    // counts, so the total is also 2.
    send(EPExHistoryAggregationEventProtobufConversionUtils.processModelInfo(SHIP_ORDER_MODEL), 3,
        Map.of(ProcessHistoryAggregation.Builder.errAggKey(UUID.randomUUID().toString(), error),
            ProcessHistoryAggregation.Builder.errAggVal(2, UUID.randomUUID().toString())));

    try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
      // addFirst puts these settings ahead of the environment's other property sources.
      spring.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
      spring.register(ServiceManagerSpringConfig.class, EPExHistoryAggregationsSearchServerSpringConfig.class);
      spring.refresh();
      ProcessHistoryAggregationsSearchService search = spring.getBean(ProcessHistoryAggregationsSearchService.class);
      AutoscaledNodeExecutionAggregateDataCollector nodes = new AutoscaledNodeExecutionAggregateDataCollector();
      // The program's own processor, with an in-memory digest store and an e-mail service that
      // names models through NamesOfUuids.
      EPExHistoryAggregationKafkaConsumerProcessor processor = new EPExHistoryAggregationKafkaConsumerProcessorImpl(
          ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class), search, new SafeTracer(),
          new InMemoryDigestEmailDataStore(), new EmailService(new NamesOfUuids()), nodes);
      // Waits until a mail file holding the error text exists.
      consume(processor, () -> digest(mail, error).isPresent());

      String digest = digest(mail, error).orElseThrow();
      // Three recipients must appear on the To line, in that order.
      assertTrue(digest.contains("To: alice <alice@example.com>, bob <bob@example.com>, carol <carol@example.com>\n"), digest);
      // The error's count of 2 and its message must appear in the digest's fields.
      assertTrue(digest.contains("count: [2]\ndisplayMode: 0\nerrorMessage: [" + error + "]\n"), digest);
      assertTrue(digest.contains("totalCount: 2\n"), digest);
      // carol, denied by the model's application, cannot view it: the link is the design one
      assertTrue(digest.contains("activityLink: /design/monitoring/autoscaled-process-activity?modeluuid="
          + SHIP_ORDER_MODEL + "&statusindex=1\n"), digest);
      // The name comes from NamesOfUuids under the US locale and is shown with its language tag.
      assertTrue(digest.contains("processModelName: en-US=Name of " + SHIP_ORDER_MODEL + "\n"), digest);
      // The check is for at least 3, because the model and minute bucket are fixed and the
      // document may already hold counts from earlier sends.
      assertTrue(search.getAggregationsDocumentByModelAndBucket(SHIP_ORDER_MODEL, BUCKET).getStartedInstancesCount() >= 3);
      // send() reports 5 nodes per event, so the collector holds at least 5.
      assertTrue(nodes.getNodesStartedCount() >= 5);
    }
  }

  /** The e-mail in the folder that holds the text, if any. */
  private static Optional<String> digest(Path mail, String text) throws java.io.IOException {
    // The folder may not exist until the first mail is written; an empty result means keep
    // waiting.
    if (!Files.isDirectory(mail)) {
      return Optional.empty();
    }
    // The try block closes the directory stream that Files.list opens.
    try (Stream<Path> files = Files.list(mail)) {
      for (Path file : files.toList()) {
        String content = Files.readString(file);
        if (content.contains(text)) {
          return Optional.of(content);
        }
      }
    }
    return Optional.empty();
  }

  /** Runs the aggregation consumer with the processor until the condition holds (a minute at most). */
  private void consume(EPExHistoryAggregationKafkaConsumerProcessor processor, ThrowingCondition done) throws Exception {
    // Uses no wrapper: consumers are used as the factory makes them.
    consume(processor, done, UnaryOperator.identity());
  }

  /** Runs the aggregation consumer, each of its Kafka consumers seen through the wrapper, until the condition holds. */
  private void consume(EPExHistoryAggregationKafkaConsumerProcessor processor, ThrowingCondition done,
      UnaryOperator<Consumer<Void, ProcessHistoryAggregation>> wrapper) throws Exception {
    // The topology comes from the program's topology Spring config. The topic manager built on it
    // is closed at the end of the try.
    KafkaTopology topology = new AppianTopologySpringConfig().kafkaTopologyProvider().getKafkaTopology();
    TopicManager topicManager = new TopicManager(topology, new KafkaTopicConfiguration(Map.of()));
    try (KafkaTopicManager ktm = new KafkaTopicManager(new DefaultTopicManagerSelector(topicManager, topology), List.of())) {
      // Subclassing the factory lets the wrapper see each consumer it creates, which the commit
      // test needs.
      EPExHistoryAggregationKafkaConsumerFactory factory = new EPExHistoryAggregationKafkaConsumerFactory(ktm,
          new EPExProcessAggregationKafkaConsumerConfigImpl(), new ProcessHistoryAggregationDeserializer(encryptionClient, new SafeTracer())) {
        @Override
        public Consumer<Void, ProcessHistoryAggregation> createConsumer() {
          return wrapper.apply(super.createConsumer());
        }
      };
      // The runnable uses Instant::now as its clock and reports to the shared recorder.
      EPExHistoryAggregationKafkaConsumerRunnable runnable = new EPExHistoryAggregationKafkaConsumerRunnable(
          processor, factory, Instant::now, METRICS);
      Thread thread = new Thread(runnable);
      thread.start();
      try {
        // Waits one minute at most. A condition still false at the deadline is not an error here;
        // the test's own assertions fail instead.
        long deadline = System.currentTimeMillis() + 60_000;
        // The test thread checks the condition every 100 ms while the consumer runs on its own
        // thread.
        while (!done.holds() && System.currentTimeMillis() < deadline) {
          Thread.sleep(100);
        }
      } finally {
        // Shutdown is requested in finally, so the thread is stopped even when the condition
        // throws.
        runnable.initiateShutdown();
        // Waits up to 30 seconds; the assertion below fails if the consumer thread has not ended.
        thread.join(30_000);
      }
      assertTrue(!thread.isAlive());
    }
  }

  /**
   * A condition that may throw checked exceptions, such as the IOException from digest.
   */
  private interface ThrowingCondition {
    boolean holds() throws Exception;
  }

  /** Names each actor definition and process "Name of UUID". */
  private static final class NamesOfUuids implements EmailQueryService {
    /**
     * Both names map only the US locale, to "Name of " followed by the uuid.
     */
    @Override
    public LocaleString getActorDefinitionName(String actorDefinitionUuid) {
      return new LocaleString(Map.of(Locale.US, "Name of " + actorDefinitionUuid));
    }

    @Override
    public LocaleString getProcessName(String processModelUuid) {
      return new LocaleString(Map.of(Locale.US, "Name of " + processModelUuid));
    }
  }

  private void send(com.torneno.epex.kafka.protobuf.proto.ProcessModelInfo modelInfo, int started,
      Map<ErrorAggregationKey, ErrorAggregationValue> errors) {
    // The event carries the model info, the bucket in whole seconds, the process counts (started
    // instances, 0, and the sum of the error counts), 5 node counts, and the error info.
    byte[] value = ProcessHistoryAggregationEvent.newBuilder()
        .setProcessModelInfo(modelInfo)
        .setTimeBucketStorageInfo(StorageInfo.newBuilder().setBucketTimestamp(com.google.protobuf.Timestamp.newBuilder()
            .setSeconds(BUCKET.getEpochSecond())))
        .setProcessAggregationCounts(EPExHistoryAggregationEventProtobufConversionUtils.processAggregationCounts(
            started, 0, errors.values().stream().mapToInt(ErrorAggregationValue::getErrorCount).sum()))
        .setNodeAggregationCounts(EPExHistoryAggregationEventProtobufConversionUtils.nodeAggregationCounts(5))
        .setErrorAggregationInfo(EPExHistoryAggregationEventProtobufConversionUtils.errorAggregationInfo(errors))
        .build().toByteArray();
    Properties properties = new Properties();
    // The producer connects to the bootstrap servers that the connector reports.
    properties.setProperty("bootstrap.servers", KafkaConnector.getInstance().getBootstrapServers());
    // Closing the producer at the end of the try waits for the pending send, so the record is on
    // the topic when send() returns.
    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(properties, new ByteArraySerializer(), new ByteArraySerializer())) {
      // The encrypted bytes are sent with no key to the aggregation topic.
      producer.send(new ProducerRecord<>(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME, encryptionClient.encrypt(value)));
    }
  }

  /** Keeps the aggregations of one process model that it is handed. */
  private static final class RecordingProcessor implements EPExHistoryAggregationKafkaConsumerProcessor {
    /**
     * Only aggregations of this model are kept, since the topic also holds events the other tests
     * sent.
     */
    private final String modelUuid;
    /**
     * Copy-on-write lists are used because the consumer thread adds to them while the test thread
     * reads them.
     */
    final List<ProcessHistoryAggregation> required = new CopyOnWriteArrayList<>();
    final List<ProcessHistoryAggregation> bestEffort = new CopyOnWriteArrayList<>();

    RecordingProcessor(String modelUuid) {
      this.modelUuid = modelUuid;
    }

    @Override
    public boolean doesTopicNeedReprocessing() {
      // Never asks for the topic to be reprocessed.
      return false;
    }

    @Override
    public int handleRequiredTasks(List<ProcessHistoryAggregation> records, Instant pollTime) {
      required.addAll(ofModel(records));
      // The returned count covers all records handed in, whether kept or not.
      return records.size();
    }

    @Override
    public void handleBestEffortTasks(List<ProcessHistoryAggregation> records, Instant pollTime) {
      bestEffort.addAll(ofModel(records));
    }

    /**
     * Does nothing on each poll.
     */
    @Override
    public void performPerPollTasks(Instant pollTime) {
    }

    private List<ProcessHistoryAggregation> ofModel(List<ProcessHistoryAggregation> records) {
      List<ProcessHistoryAggregation> ofModel = new ArrayList<>();
      // Drops null records, which the deserializer gives for messages that are not aggregations,
      // and records of other models.
      records.stream().filter(r -> r != null && modelUuid.equals(r.getProcessModelUuid())).forEach(ofModel::add);
      return ofModel;
    }
  }
}
