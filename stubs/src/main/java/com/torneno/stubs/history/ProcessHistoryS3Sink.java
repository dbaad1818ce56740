// Stand-in for the Kafka Connect S3 sink that copies EPEx's process metadata topic into object storage:
// each history event record (decrypted) is appended, with its EVENT_TYPES header, to the object of its
// event bin (topic, site, bucket time), where the process event query service reads it.
package com.torneno.stubs.history;

import com.torneno.epex.kafka.protobuf.ProtobufUtils;
import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.queryservice.ProcessEventBin;
import com.torneno.epex.queryservice.StoredProcessEvent;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.process.kafka.KafkaConnector;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.log4j.Logger;

/**
 * Copies the committed records of the metadata topic into the history bucket, from the earliest record
 * its consumer group has not copied. A record that is not a process event with a process and a time
 * bucket (ignored metadata, or JSON events) is skipped, as the real sink's converter would reject it.
 */
public final class ProcessHistoryS3Sink implements AutoCloseable {
  private static final Logger LOG = Logger.getLogger(ProcessHistoryS3Sink.class);
  private static final String EVENT_TYPES_HEADER = "EVENT_TYPES";

  private final String topicName;
  private final int siteId;
  private final Deserializer<byte[]> decryptingDeserializer;
  private final ObjectStorageClientManager bucket;
  private final KafkaConsumer<String, byte[]> consumer;
  private final Thread thread;
  private BiConsumer<Set<String>, ProcessEvent> listener = (eventTypes, event) -> { };
  private volatile boolean running = true;

  public ProcessHistoryS3Sink(String topicName, String groupId, int siteId, Deserializer<byte[]> decryptingDeserializer,
      ObjectStorageClientManager bucket) {
    this.topicName = Objects.requireNonNull(topicName);
    this.siteId = siteId;
    this.decryptingDeserializer = Objects.requireNonNull(decryptingDeserializer);
    this.bucket = Objects.requireNonNull(bucket);
    Properties properties = new Properties();
    properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaConnector.getInstance().getBootstrapServers());
    properties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, groupId);
    properties.setProperty(ConsumerConfig.ISOLATION_LEVEL_CONFIG, "read_committed");
    properties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    properties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    this.consumer = new KafkaConsumer<>(properties, new StringDeserializer(),
        new ByteArrayDeserializer());
    this.thread = new Thread(this::run, "process-history-s3-sink");
    this.thread.setDaemon(true);
  }

  /** Hands each process event that it copies, with its event types, also to the listener (set before start). */
  public ProcessHistoryS3Sink alsoTo(BiConsumer<Set<String>, ProcessEvent> listener) {
    this.listener = listener;
    return this;
  }

  /** Starts copying in a thread of its own. */
  public ProcessHistoryS3Sink start() {
    thread.start();
    return this;
  }

  private void run() {
    try {
      consumer.subscribe(List.of(topicName));
      while (running) {
        for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(200))) {
          copy(record);
        }
        consumer.commitSync();
      }
    } catch (WakeupException e) {
      // closing
    } catch (RuntimeException e) {
      LOG.error("The process history sink stopped", e);
    } finally {
      consumer.close();
    }
  }

  private void copy(ConsumerRecord<String, byte[]> record) {
    if (record.value() == null || record.value().length == 0) {
      return;
    }
    ProcessEvent event;
    try {
      event = ProcessEvent.parseFrom(decryptingDeserializer.deserialize(record.topic(), record.value()));
    } catch (Exception e) {
      LOG.debug("Skipping a record that is no process event at offset " + record.offset());
      return;
    }
    if (!event.getProcessInfo().hasRuntimeUuid() || !event.getStorageInfo().hasBucketTimestamp()) {
      return;
    }
    Header header = record.headers().lastHeader(EVENT_TYPES_HEADER);
    StoredProcessEvent stored = new StoredProcessEvent(StoredProcessEvent.eventTypesOf(header == null ? null : header.value()),
        ProtobufUtils.protoToString(event.getProcessInfo().getRuntimeUuid()), event);
    String key = new ProcessEventBin(ProtobufUtils.protoToInstant(event.getStorageInfo().getBucketTimestamp()), siteId,
        topicName).objectKey();
    byte[] existing = bucket.getObject(key);
    String content = (existing == null ? "" : new String(existing, StandardCharsets.UTF_8)) + stored.toLine() + "\n";
    bucket.putObject(key, content.getBytes(StandardCharsets.UTF_8));
    listener.accept(stored.eventTypes(), event);
  }

  @Override
  public void close() throws InterruptedException {
    running = false;
    consumer.wakeup();
    thread.join(10_000);
  }
}
