package com.appian.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's Kafka topic manager: knows the registered topics and the cluster
 * selector, and runs queue consumers. A queue consumer reads a registered topic in a consumer
 * group on its own thread, turns each message into an object with the topic's handler, queues
 * them, and hands the queue to its processor once it holds the high-water count or has waited
 * the high-water time; offsets are committed when every queued message is processed. A consumer
 * that fails is recreated.
 */
public class KafkaTopicManager implements AutoCloseable {
  private static final Logger LOG = Logger.getLogger(KafkaTopicManager.class);
  private static final Duration POLL_TIMEOUT = Duration.ofMillis(500);
  private static final long RECREATE_DELAY_MS = 1000L;

  private final TopicManagerSelector topicManagerSelector;
  private final Map<String, RegisteredKafkaTopic<?>> registeredTopics;
  private final List<QueueConsumer<?>> queueConsumers = new CopyOnWriteArrayList<>();

  public KafkaTopicManager(TopicManagerSelector topicManagerSelector, Collection<? extends RegisteredKafkaTopic<?>> registeredTopics) {
    this.topicManagerSelector = topicManagerSelector;
    this.registeredTopics = registeredTopics.stream()
        .collect(Collectors.toMap(RegisteredKafkaTopic::getTopicName, Function.identity(), (first, second) -> first));
  }

  public TopicManagerSelector getTopicManagerSelector() {
    return topicManagerSelector;
  }

  /**
   * Starts a queue consumer of the registered topic {@code topicName} in {@code consumerGroup};
   * {@code queueName} names its thread and Kafka client.
   */
  public <T> void registerQueueConsumer(String topicName, String queueName, int numMessagesPerPoll,
      Supplier<Long> highWaterMarkQueueSize, Supplier<Double> highWaterMarkTimeSec,
      KafkaMetricsCollector metricsCollector, KafkaConsumerProcessor<T> processor, String consumerGroup) {
    RegisteredKafkaTopic<?> topic = registeredTopics.get(topicName);
    if (topic == null) {
      throw new IllegalArgumentException("No registered Kafka topic " + topicName);
    }
    Properties properties = new Properties();
    properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG,
        String.join(",", topicManagerSelector.selectTopology(topicName).getKafkaHosts()));
    properties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
    properties.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, queueName);
    properties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    properties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    properties.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(numMessagesPerPoll));
    processor.overrideConsumerProperties(properties);
    QueueConsumer<T> queueConsumer = new QueueConsumer<>(topicName, properties, topic.getMessageHandler(),
        highWaterMarkQueueSize, highWaterMarkTimeSec, metricsCollector, processor);
    queueConsumers.add(queueConsumer);
    Thread thread = new Thread(queueConsumer, queueName + " queue consumer");
    thread.setDaemon(true);
    thread.start();
  }

  /** Stops the queue consumers. */
  @Override
  public void close() {
    queueConsumers.forEach(QueueConsumer::stop);
  }

  private static final class QueueConsumer<T> implements Runnable {
    private final String topicName;
    private final Properties properties;
    private final KafkaMessageHandler<?> messageHandler;
    private final Supplier<Long> highWaterMarkQueueSize;
    private final Supplier<Double> highWaterMarkTimeSec;
    private final KafkaMetricsCollector metricsCollector;
    private final KafkaConsumerProcessor<T> processor;
    private volatile boolean running = true;
    private volatile Consumer<byte[], byte[]> consumer;

    QueueConsumer(String topicName, Properties properties, KafkaMessageHandler<?> messageHandler,
        Supplier<Long> highWaterMarkQueueSize, Supplier<Double> highWaterMarkTimeSec,
        KafkaMetricsCollector metricsCollector, KafkaConsumerProcessor<T> processor) {
      this.topicName = topicName;
      this.properties = properties;
      this.messageHandler = messageHandler;
      this.highWaterMarkQueueSize = highWaterMarkQueueSize;
      this.highWaterMarkTimeSec = highWaterMarkTimeSec;
      this.metricsCollector = metricsCollector;
      this.processor = processor;
    }

    @Override
    public void run() {
      while (running) {
        try (Consumer<byte[], byte[]> kafkaConsumer = new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
          consumer = kafkaConsumer;
          consume(kafkaConsumer);
        } catch (WakeupException e) {
          // stopped
        } catch (Exception e) {
          if (running) {
            LOG.error("Queue consumer of " + topicName + " failed; recreating it", e);
            metricsCollector.incrementConsumerRecreation(topicName);
            sleep();
          }
        }
      }
    }

    private void consume(Consumer<byte[], byte[]> kafkaConsumer) {
      kafkaConsumer.subscribe(List.of(topicName));
      List<T> queue = new ArrayList<>();
      long lastProcessedMs = System.currentTimeMillis();
      boolean retry = false;
      boolean uncommitted = false;
      while (running) {
        for (ConsumerRecord<byte[], byte[]> record : kafkaConsumer.poll(POLL_TIMEOUT)) {
          uncommitted = true;
          T message = toMessage(record);
          if (message != null) {
            queue.add(message);
          }
        }
        metricsCollector.recordNumberInQueueMetric(queue.size(), topicName);
        long now = System.currentTimeMillis();
        boolean due = queue.size() >= highWaterMarkQueueSize.get()
            || now - lastProcessedMs >= highWaterMarkTimeSec.get() * 1000;
        if (!queue.isEmpty() && due) {
          int processed = processor.processMessages(new ArrayList<>(queue));
          queue.subList(0, Math.max(0, Math.min(processed, queue.size()))).clear();
          retry = !queue.isEmpty();
          lastProcessedMs = now;
        }
        if (queue.isEmpty()) {
          if (uncommitted) {
            kafkaConsumer.commitSync();
            uncommitted = false;
          }
          kafkaConsumer.resume(kafkaConsumer.paused());
        } else if (retry || queue.size() >= highWaterMarkQueueSize.get()) {
          kafkaConsumer.pause(kafkaConsumer.assignment());
        }
      }
    }

    private T toMessage(ConsumerRecord<byte[], byte[]> record) {
      if (record.value() == null) {
        return null;
      }
      try {
        return processor.getSupportedMessageType().cast(messageHandler.fromKafkaMessageValue(record.value()));
      } catch (Exception e) {
        LOG.error("Skipping unreadable message at offset " + record.offset() + " of " + topicName + "-" + record.partition(), e);
        return null;
      }
    }

    void stop() {
      running = false;
      Consumer<byte[], byte[]> current = consumer;
      if (current != null) {
        current.wakeup();
      }
    }

    private static void sleep() {
      try {
        Thread.sleep(RECREATE_DELAY_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
