package com.torneno.expr.server.environment.epex.aggregation.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.encryption.EncryptionClient;
import com.appian.encryption.LocalKmsEncryptionClient;
import com.appian.kafka.DefaultTopicManagerSelector;
import com.appian.kafka.KafkaTopicManager;
import com.appian.komodo.topology.KafkaTopology;
import com.appian.komodo.util.kafka.KafkaTopicConfiguration;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.epex.kafka.protobuf.proto.ProcessHistoryAggregationEvent;
import com.torneno.expr.server.environment.epex.EPExKafkaTest;
import com.torneno.process.kafka.KafkaConnector;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The history aggregation consumer on the broker of {@code localhost:9092}: an aggregation message
 * written to the aggregation topic (encrypted) is read, decrypted and handed to the processor.
 */
class EPExHistoryAggregationConsumerTest {
  private final EncryptionClient encryptionClient = new LocalKmsEncryptionClient(null);

  @AfterEach
  void resetSettings() {
    ConfigurationFactory.setSettings(new Properties());
  }

  @Test
  void anAggregationRecordIsConsumedByTheHistoryAggregationConsumer() throws Exception {
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(UUID.randomUUID().toString()));
    EPExKafkaTest.initializeTopics(List.of(new EPExHistoryAggregationKafkaTopicConfiguration()));
    String modelUuid = UUID.randomUUID().toString();
    send(EPExHistoryAggregationEventProtobufConversionUtils.processModelInfo(modelUuid), 3);

    RecordingProcessor processor = new RecordingProcessor(modelUuid);
    KafkaTopology topology = new AppianTopologySpringConfig().kafkaTopologyProvider().getKafkaTopology();
    TopicManager topicManager = new TopicManager(topology, new KafkaTopicConfiguration(Map.of()));
    try (KafkaTopicManager ktm = new KafkaTopicManager(new DefaultTopicManagerSelector(topicManager, topology), List.of())) {
      EPExHistoryAggregationKafkaConsumerFactory factory = new EPExHistoryAggregationKafkaConsumerFactory(ktm,
          new EPExProcessAggregationKafkaConsumerConfigImpl(), new ProcessHistoryAggregationDeserializer(encryptionClient, new SafeTracer()));
      EPExHistoryAggregationKafkaConsumerRunnable runnable = new EPExHistoryAggregationKafkaConsumerRunnable(
          processor, factory, Instant::now, new EPExHistoryAggregationsMetricsRecorder());
      new EPExHistoryAggregationKafkaConsumerManager(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME,
          EPExHistoryAggregationKafkaConsumerManager.DEFAULT_CONSUMER_GROUP_NAME, processor, runnable);
      Thread thread = new Thread(runnable);
      thread.start();
      try {
        long deadline = System.currentTimeMillis() + 60_000;
        while (processor.required.isEmpty() && System.currentTimeMillis() < deadline) {
          Thread.sleep(100);
        }
      } finally {
        runnable.initiateShutdown();
        thread.join(30_000);
      }
      assertTrue(!thread.isAlive());
    }
    assertEquals(1, processor.required.size());
    assertEquals(3, processor.required.get(0).getStartedProcessInstances());
    assertEquals(processor.required, processor.bestEffort);
  }

  @Test
  void aMessageThatIsNotAnAggregationIsSkipped() {
    ProcessHistoryAggregationDeserializer deserializer = new ProcessHistoryAggregationDeserializer(encryptionClient, new SafeTracer());
    assertNull(deserializer.deserialize("topic", encryptionClient.encrypt(new byte[] {(byte) 0xff, 0x01})));
    assertNull(deserializer.deserialize("topic", new byte[] {1, 2, 3}));
  }

  private void send(com.torneno.epex.kafka.protobuf.proto.ProcessModelInfo modelInfo, int started) {
    byte[] value = ProcessHistoryAggregationEvent.newBuilder()
        .setProcessModelInfo(modelInfo)
        .setProcessAggregationCounts(EPExHistoryAggregationEventProtobufConversionUtils.processAggregationCounts(started, 0, 0))
        .build().toByteArray();
    Properties properties = new Properties();
    properties.setProperty("bootstrap.servers", KafkaConnector.getInstance().getBootstrapServers());
    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(properties, new ByteArraySerializer(), new ByteArraySerializer())) {
      producer.send(new ProducerRecord<>(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME, encryptionClient.encrypt(value)));
    }
  }

  /** Keeps the aggregations of one process model that it is handed. */
  private static final class RecordingProcessor implements EPExHistoryAggregationKafkaConsumerProcessor {
    private final String modelUuid;
    final List<ProcessHistoryAggregation> required = new CopyOnWriteArrayList<>();
    final List<ProcessHistoryAggregation> bestEffort = new CopyOnWriteArrayList<>();

    RecordingProcessor(String modelUuid) {
      this.modelUuid = modelUuid;
    }

    @Override
    public boolean doesTopicNeedReprocessing() {
      return false;
    }

    @Override
    public int handleRequiredTasks(List<ProcessHistoryAggregation> records, Instant pollTime) {
      required.addAll(ofModel(records));
      return records.size();
    }

    @Override
    public void handleBestEffortTasks(List<ProcessHistoryAggregation> records, Instant pollTime) {
      bestEffort.addAll(ofModel(records));
    }

    @Override
    public void performPerPollTasks(Instant pollTime) {
    }

    private List<ProcessHistoryAggregation> ofModel(List<ProcessHistoryAggregation> records) {
      List<ProcessHistoryAggregation> ofModel = new ArrayList<>();
      records.stream().filter(r -> r != null && modelUuid.equals(r.getProcessModelUuid())).forEach(ofModel::add);
      return ofModel;
    }
  }
}
