/*
 * Writes one log4j line for each Kafka event of EPEx: topic setup, producer transactions, consumer
 * polling and side effect checks, and changes to the executor's thread pool. Every method is
 * static and takes only identifiers, counts and exception classes. Two helpers shape the shared
 * parts: producer() reduces a producer to its id, and cause() reduces a throwable to its class
 * name. Most methods write to this class's own logger at the level their prefix names;
 * nsInfoAllSideEffectMessagesProcessed writes to the logger its caller passes instead.
 */
package com.torneno.expr.server.environment.epex.logging;

import com.torneno.expr.server.environment.epex.control.ControlAction;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducer;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopic;
import com.torneno.expr.server.environment.epex.kafka.KafkaConsumerEventType;
import com.torneno.expr.server.environment.epex.kafka.KafkaEnqueueFailureType;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducerFailureType;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducerInfoEventType;
import com.torneno.expr.server.environment.epex.kafka.ThreadPoolState;
import com.torneno.expr.server.environment.epex.kafka.WorkerThreadIdentifier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * Logs EPEx's Kafka events without the data involved: topics, partitions, offsets, producer ids,
 * counts and exception classes only.
 */
public final class KafkaNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(KafkaNonSensitiveLogger.class);

  private KafkaNonSensitiveLogger() {}

  /**
   * A null producer is written as "null" instead of failing, so failure paths that have no
   * producer yet can still log.
   */
  private static String producer(EPExKafkaProducer producer) {
    return producer == null ? "null" : producer.getProducerId();
  }

  /**
   * Only the exception's class name is kept, never its message or stack trace; a
   * java.io.IOException adds " (java.io.IOException)", and a null throwable adds nothing, so the
   * sentence ends cleanly.
   */
  private static String cause(Throwable t) {
    return t == null ? "" : " (" + t.getClass().getName() + ")";
  }

  public static void nsInfoKafkaInitializeTopic(EPExKafkaTopic topic) {
    LOG.info("Initializing topic " + topic.getTopicName() + " with " + topic.getNumPartitions() + " partitions");
  }

  public static void nsDebugKafkaEnsureTopicAvailableRetry(EPExKafkaTopic topic, Throwable t) {
    LOG.debug("Retrying to ensure topic " + topic.getTopicName() + " is available" + cause(t));
  }

  public static void nsErrorKafkaEnsureTopicAvailableNoRetry(EPExKafkaTopic topic, Throwable t) {
    LOG.error("Non retriable error creating topic " + topic.getTopicName() + cause(t));
  }

  public static void nsInfoKafkaEnsureTopicWaiting(EPExKafkaTopic topic) {
    LOG.info("Waiting for topic " + topic.getTopicName() + " to be available");
  }

  public static void nsWarnKafkaEnsureTopicWaited(EPExKafkaTopic topic, long waitedMs) {
    LOG.warn("Waited " + waitedMs + " ms for topic " + topic.getTopicName() + " to be available");
  }

  public static void nsErrorKafkaEnsureTopicWaitTimeout(EPExKafkaTopic topic) {
    LOG.error("Timed out waiting for topic " + topic.getTopicName() + " to be available");
  }

  public static void nsInfoKafkaProducerEvent(KafkaProducerInfoEventType eventType, EPExKafkaProducer producer) {
    LOG.info("Producer " + producer(producer) + ": " + eventType);
  }

  public static void nsErrorKafkaProducerFailure(KafkaProducerFailureType failureType, EPExKafkaProducer producer, Throwable t) {
    LOG.error("Producer " + producer(producer) + " failed: " + failureType + cause(t));
  }

  public static void nsErrorKafkaProducerInitializeRetry(int attempt, int attempts, Throwable t) {
    // The counts are printed as given, e.g. "retry 2 of 5"; nothing here checks that attempt lies
    // within attempts.
    LOG.error("Initializing producer transactions, retry " + attempt + " of " + attempts + cause(t));
  }

  public static void nsErrorKafkaProducerInitializeFailure(Throwable t) {
    LOG.error("Could not initialize Kafka transactions" + cause(t));
  }

  public static void nsErrorKafkaProducerEnqueueAbort(EPExKafkaProducer producer, int size, Throwable t) {
    LOG.error("Producer " + producer(producer) + " aborted an enqueue of size " + size + cause(t));
  }

  public static void nsDebugKafkaProducerMarkAsProcessed(EPExKafkaProducer producer, TopicPartition partition,
      OffsetAndMetadata offset) {
    // Only the numeric offset is printed; the metadata string that OffsetAndMetadata also carries
    // is left out.
    LOG.debug("Producer " + producer(producer) + " marked " + partition + " processed up to offset " + offset.offset());
  }

  public static void nsDebugKafkaBootstrapEnqueue(EPExKafkaProducer producer, int size) {
    LOG.debug("Bootstrap producer " + producer(producer) + " enqueues " + size + " actor requests");
  }

  /**
   * The partition is a boxed Integer, so a null partition prints as "null" and does not throw.
   */
  public static void nsErrorKafkaEnqueueAndCommitFailed(Integer partition, int size, long durationMs, Throwable t) {
    LOG.error("Enqueue and commit of " + size + " actor requests on partition " + partition + " failed after "
        + durationMs + " ms" + cause(t));
  }

  public static void nsInfoKafkaCooperativeAssignmentEnabled(boolean enabled) {
    LOG.info("Kafka cooperative partition assignment " + (enabled ? "enabled" : "disabled"));
  }

  public static void nsInfoKafkaConsumerMaxPollRecords(int maxPollRecords) {
    LOG.info("Consumer max.poll.records is " + maxPollRecords);
  }

  public static void nsInfoKafkaSideEffectCheck(TopicPartition partition, OffsetAndMetadata offset) {
    // The conditional boxes the offset to a Long, so a partition with no committed offset prints
    // "from offset null" instead of throwing.
    LOG.info("Checking side effect log partition " + partition + " from offset " + (offset == null ? null : offset.offset()));
  }

  public static void nsDebugKafkaPolledMessage(ConsumerRecord<String, String> kafkaRecord) {
    // Identifies the record only as topic-partition-offset, e.g. "events-3-1042"; its key and
    // value are never written.
    LOG.debug("Polled message " + kafkaRecord.topic() + "-" + kafkaRecord.partition() + "-" + kafkaRecord.offset());
  }

  /**
   * Writing to the caller's logger puts this line under the caller's category and level settings,
   * not this class's.
   */
  public static void nsInfoAllSideEffectMessagesProcessed(Logger log) {
    log.info("All side effect messages processed; side effect log partitions paused");
  }

  public static void nsErrorPausedSideEffectPartitions(TopicPartition partition) {
    LOG.error("Side effect log partition " + partition + " is still paused after it was resumed");
  }

  public static void nsErrorConsumerFailure(KafkaConsumerEventType eventType, TopicPartition partition, Throwable t) {
    // The event type's toString stands where the sentence expects a verb, so its text decides how
    // the line reads.
    LOG.error("Consumer could not " + eventType + " partition " + partition + cause(t));
  }

  public static void nsErrorKafkaCommitFailed(TopicPartition partition, Throwable t) {
    LOG.error("Commit of the transaction on partition " + partition + " failed" + cause(t));
  }

  public static void nsErrorKafkaEnqueueFailure(KafkaEnqueueFailureType failureType, Throwable t) {
    LOG.error("Kafka enqueue failed: " + failureType + cause(t));
  }

  public static void nsInfoThreadPoolControlSignalEvent(ControlAction action) {
    LOG.info("Actor executor thread pool received control signal " + action);
  }

  public static void nsErrorThreadPoolState(ThreadPoolState state) {
    LOG.error("Actor executor thread pool is already in state " + state);
  }

  public static void nsInfoExecutorThreadAssignmentChange(WorkerThreadIdentifier workerThreadIdentifier, int partitionCount) {
    LOG.info("Executor thread " + workerThreadIdentifier + " now runs " + partitionCount + " partitions");
  }
}
