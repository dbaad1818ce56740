/*
 * Hands out pending actor requests from an in-memory queue first, then from a single Kafka topic
 * read one record at a time. It also tracks partition assignment as the consumer's rebalance
 * listener. Each partition seen in a polled record gets a transactional producer, keyed by
 * transactional id, and a per-partition KafkaActorRequestQueue built on that producer. Revoking a
 * partition drops its queue and closes its producer, and closing the last one makes the consumer
 * subscribe again. Partitions newly assigned, or reset by offset, mark their next polled record
 * for an extra transaction status check. Rebalance time runs from the first revoke to the
 * following assignment.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.expr.server.environment.epex.KafkaActorRequestQueue;
import com.torneno.expr.server.environment.epex.metrics.ActorExecutorKafkaMetricsCollector;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;
import com.torneno.expr.server.environment.epex.services.InMemoryActorRequestQueue;
import com.torneno.expr.server.environment.epex.services.SideEffectLogQueue;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;

public class ConsumerProducersImpl implements ConsumerProducers {
  /**
   * Upper bound on how long one Kafka poll waits when the in-memory queue is empty.
   */
  private static final Duration POLLING_DURATION = Duration.ofMillis(500);

  /**
   * Created on first use by getConsumer, so building this object does not open a Kafka connection.
   */
  private Consumer<String, String> consumer;
  private final KafkaConsumerFactory consumerFactory;
  private final InMemoryActorRequestQueue inMemoryQueue;

  private final Set<TopicPartition> topicPartitions;
  /**
   * Holds one queue per partition, created lazily by getKafkaActorRequestQueue and dropped when
   * its partition is revoked.
   */
  private final Map<TopicPartition, KafkaActorRequestQueue> kafkaActorRequestQueueMap;

  // Partitions assigned recently enough that polled records get an extra transaction status check
  private final Set<TopicPartition> newPartitions;
  /**
   * Keyed by transactional id; a concurrent map because producers are read and replaced from both
   * polling and rebalance callbacks.
   */
  private final Map<String, EPExKafkaProducer> producers;
  private final String topic;
  private final String sideEffectLogTopicName;
  private final String sideEffectLogConsumerGroupId;
  private final EPExKafkaProducerFactory producerFactory;
  /**
   * Non-null only between the first revoke of a rebalance and the following assignment.
   */
  private Stopwatch rebalanceStopwatch;
  private final ActorExecutorKafkaMetricsCollector metricsCollector;

  /**
   * Package-private, so instances come from ConsumerProducersFactoryImpl.
   */
  ConsumerProducersImpl(final String topic,
                        final String sideEffectLogTopicName,
                        final String sideEffectLogConsumerGroupId,
                        final KafkaConsumerFactory kafkaConsumerFactory,
                        final EPExKafkaProducerFactory producerFactory,
                        final InMemoryActorRequestQueue inMemoryActorRequestQueue,
                        final ActorExecutorKafkaMetricsCollector metricsCollector) {
    this.topic = Objects.requireNonNull(topic);
    this.sideEffectLogTopicName = Objects.requireNonNull(sideEffectLogTopicName);
    this.sideEffectLogConsumerGroupId = Objects.requireNonNull(sideEffectLogConsumerGroupId);
    this.topicPartitions = new HashSet<>();
    this.newPartitions = new HashSet<>();
    this.producers = new ConcurrentHashMap<>();
    this.rebalanceStopwatch = null;
    this.consumerFactory = Objects.requireNonNull(kafkaConsumerFactory);
    this.producerFactory = Objects.requireNonNull(producerFactory);
    this.inMemoryQueue = Objects.requireNonNull(inMemoryActorRequestQueue);
    this.kafkaActorRequestQueueMap = Maps.newHashMap();
    this.metricsCollector = Objects.requireNonNull(metricsCollector);
  }

  private void assignPartition(final TopicPartition topicPartition) {
    topicPartitions.add(topicPartition);
  }

  private EPExKafkaProducer newProducer(String transactionalId) {
    return producerFactory.createTransactionalKafkaProducer(transactionalId);
  }

  private void removePartition(final TopicPartition topicPartition) {
    topicPartitions.remove(topicPartition);
    // remove the stored queue for this partition and close its producer
    int sizeBefore = producers.size();
    String transactionalId = getTransactionalId(topicPartition);
    kafkaActorRequestQueueMap.remove(topicPartition);
    Optional.ofNullable(producers.remove(transactionalId))
            .ifPresent(this::close);

    int sizeAfter = producers.size();
    // Resubscribing only when the count drops from some producers to none avoids a subscribe call
    // when no producer existed to begin with.
    if (sizeBefore > 0 && sizeAfter == 0) {
      // The last producer was closed, so rejoin the group
      this.subscribe();
    }

  }

  private void close(EPExKafkaProducer producer) {
    producer.close();
  }

  Set<TopicPartition> getTopicPartitions() {
    return Collections.unmodifiableSet(topicPartitions);
  }

  @Override
  public void subscribe() {
    getConsumer().subscribe(Collections.singletonList(topic), this);
  }

  private Consumer<String, String> getConsumer() {
    if (consumer == null) {
      consumer = consumerFactory.createConsumer();
    }
    return consumer;
  }

  /**
   * Requests already in the in-memory queue always come before Kafka records. An empty poll
   * returns empty, and more than one record in a poll throws IllegalStateException.
   */
  @Override
  public Optional<PendingActorRequest> poll() {
    PendingActorRequest polled = inMemoryQueue.poll();
    if (polled != null) {
      return Optional.of(polled);
    }

    ConsumerRecords<String, String> consumerRecords = getConsumer().poll(POLLING_DURATION);
    if (consumerRecords.isEmpty()) {
      return Optional.empty();
    }

    if (consumerRecords.count() != 1) {
      throw new IllegalStateException("Polled " + consumerRecords.count() + " records from " + getTopic()
                                      + " when only polling one record at a time is supported.");
    }

    ConsumerRecord<String, String> kafkaRecord = consumerRecords.iterator().next();

    TopicPartition partitionOfMessage = new TopicPartition(kafkaRecord.topic(), kafkaRecord.partition());

    // The producer must exist before any call to getExternalQueue or getSideEffectLogQueue for
    // this partition, because the queue is built from producers.get and would otherwise receive
    // null.
    initExternalQueue(partitionOfMessage);
    // The consumer is subscribed only to this topic, so this equals partitionOfMessage; only the
    // first record after an assignment or reset gets the check, because the partition is removed
    // just below.
    boolean enableDriverTransactionCheck = newPartitions.contains(new TopicPartition(getTopic(),
                                                                                     kafkaRecord.partition()));
    Optional<PendingActorRequest> kafkaPollData = Optional.of(new KafkaQueuePendingActorRequest(kafkaRecord,
                                                                                                enableDriverTransactionCheck));
    newPartitions.remove(partitionOfMessage);
    return kafkaPollData;
  }

  @Override
  public void onPartitionsRevoked(Collection<TopicPartition> topicPartitions) {
    // When several revokes happen in one rebalance, only the first starts the stopwatch, so the
    // recorded time covers the whole rebalance.
    startRebalance();
    topicPartitions.forEach(this::removePartition);
  }

  @Override
  public void onPartitionsLost(Collection<TopicPartition> topicPartitions) {
    onPartitionsRevoked(topicPartitions);

  }

  @Override
  public void onPartitionsAssigned(Collection<TopicPartition> topicPartitions) {
    metricsCollector.startProducerFencedTimer();
    topicPartitions.forEach(this::assignPartition);
    endRebalance(topicPartitions);
  }

  @Override
  public ConsumerGroupMetadata getConsumerGroupMetadata() {
    return getConsumer().groupMetadata();
  }

  @Override
  public String getGroupId() {
    return getConsumerGroupMetadata().groupId();
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Override
  public void closeProducers() {
    kafkaActorRequestQueueMap.clear();
    producers.values().forEach(this::close);
  }

  @Override
  public void closeConsumer() {
    getConsumer().close();
  }

  /**
   * Seeking back means the next record may repeat work, so the partition is marked for the
   * transaction status check again.
   */
  @Override
  public void resetToOffset(int partition, long offset) {
    TopicPartition topicPartition = new TopicPartition(getTopic(), partition);
    getConsumer().seek(topicPartition, offset);
    newPartitions.add(topicPartition);
  }

  @Override
  public ExternalActorRequestQueue getExternalQueue(TopicPartition topicPartition) {
    return getKafkaActorRequestQueue(topicPartition);
  }

  @Override
  public SideEffectLogQueue getSideEffectLogQueue(final TopicPartition topicPartition) {
    return getKafkaActorRequestQueue(topicPartition);
  }

  /**
   * Creates the queue on first request and reuses it afterwards; the producer is captured once at
   * creation, so initExternalQueue must have run for this partition first.
   */
  private KafkaActorRequestQueue getKafkaActorRequestQueue(final TopicPartition topicPartition) {
    return kafkaActorRequestQueueMap.computeIfAbsent(topicPartition,
                                                     (tp) -> KafkaActorRequestQueue.create(tp,
                                                                                           sideEffectLogTopicName,
                                                                                           sideEffectLogConsumerGroupId,
                                                                                           producers.get(
                                                                                                   getTransactionalId(
                                                                                                           topicPartition))));
  }

  @Override
  public InMemoryActorRequestQueue getInMemoryQueue() {
    return inMemoryQueue;
  }

  /**
   * Idempotent: a second call for the same partition keeps the existing producer instead of
   * creating another.
   */
  public void initExternalQueue(TopicPartition topicPartition) {
    String transactionalId = getTransactionalId(topicPartition);
    if (producers.containsKey(transactionalId)) {
      return;
    }
    producers.put(transactionalId, newProducer(transactionalId));
  }

  private void startRebalance() {
    if (rebalanceStopwatch == null) {
      rebalanceStopwatch = new Stopwatch();
    }
  }

  /**
   * An assignment without a preceding revoke, such as the first join, records 0 ms. The assigned
   * partitions are marked new so that their first polled record gets the transaction status check.
   */
  private void endRebalance(final Collection<TopicPartition> newPartitions) {
    long rebalanceTime = rebalanceStopwatch != null ? rebalanceStopwatch.measureMillis() : 0;
    rebalanceStopwatch = null;
    this.newPartitions.addAll(newPartitions);
    recordRebalanceTime(rebalanceTime);
  }

  void recordRebalanceTime(final long elapsedTimeMillis) {
    metricsCollector.recordRebalanceDuration(elapsedTimeMillis);
  }
}
