/*
 * Receives the consumer group's partition changes as Kafka topic partitions and keeps only those
 * of the main topic. It then fans each change out to the partition manager, the worker thread
 * queue, the timer store and the metrics. Revoked and lost partitions take the same path and
 * differ only in the label they are logged and counted under.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.metrics.EPExKafkaMetricsCollector;
import com.torneno.expr.server.environment.epex.timer.TimerStore;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * Follows the main topic's partitions as the consumer group assigns and revokes them: an assigned
 * partition goes to a worker, is checked (side effect log, transaction markers) before its requests
 * run, and has its timers started; a revoked or lost one is taken from its worker and its timers stop.
 */
final class PollerConsumerRebalanceHandler {
  private static final Logger LOG = Logger.getLogger(PollerConsumerRebalanceHandler.class);

  private final String mainTopicName;
  private final EPExKafkaMetricsCollector metricsCollector;
  private final TimerStore timerStore;
  private final WorkerThreadQueue workerThreadQueue;
  private final KafkaPartitionManager partitionManager;

  /**
   * Every collaborator is checked for null here, so a missing one fails at construction rather
   * than during a rebalance.
   */
  PollerConsumerRebalanceHandler(String mainTopicName, EPExKafkaMetricsCollector metricsCollector, TimerStore timerStore,
      WorkerThreadQueue workerThreadQueue, KafkaPartitionManager partitionManager) {
    this.mainTopicName = Objects.requireNonNull(mainTopicName);
    this.metricsCollector = Objects.requireNonNull(metricsCollector);
    this.timerStore = Objects.requireNonNull(timerStore);
    this.workerThreadQueue = Objects.requireNonNull(workerThreadQueue);
    this.partitionManager = Objects.requireNonNull(partitionManager);
  }

  /**
   * Partitions of other topics in the same assignment are ignored. An empty or foreign-only
   * assignment still logs and records a count of zero.
   */
  void onPartitionsAssigned(Collection<TopicPartition> topicPartitions) {
    List<Integer> partitions = mainTopicPartitions(topicPartitions);
    LOG.info("Assigned partitions " + partitions + " of " + mainTopicName);
    // The partition manager learns of the whole batch before any worker gets a partition or any
    // timer starts.
    partitionManager.assignPartitions(partitions);
    // Each partition first goes to the worker that runs the fewest, then has its timers started.
    for (int partition : partitions) {
      workerThreadQueue.assign(partition);
      timerStore.startTimers(partition);
    }
    metricsCollector.recordPartitionRebalance("assigned", partitions.size());
  }

  /**
   * Partitions are revoked when the group takes them back in a rebalance.
   */
  void onPartitionsRevoked(Collection<TopicPartition> topicPartitions) {
    remove(topicPartitions, "revoked");
  }

  /**
   * Handled exactly like revocation; only the logged and recorded label differs.
   */
  void onPartitionsLost(Collection<TopicPartition> topicPartitions) {
    remove(topicPartitions, "lost");
  }

  /**
   * Runs the assignment steps in reverse order. Timers stop, then the worker drops the partition
   * and its polled requests, and only after every partition is handled does the partition manager
   * forget the batch. For example, revoking main-topic partitions 2 and 5 records "revoked" with a
   * count of 2.
   */
  private void remove(Collection<TopicPartition> topicPartitions, String event) {
    List<Integer> partitions = mainTopicPartitions(topicPartitions);
    LOG.info("Partitions " + partitions + " of " + mainTopicName + " " + event);
    for (int partition : partitions) {
      timerStore.stopTimers(partition);
      workerThreadQueue.remove(partition);
    }
    partitionManager.removePartitions(partitions);
    metricsCollector.recordPartitionRebalance(event, partitions.size());
  }

  /**
   * Matches on the exact topic name. It keeps the input order and duplicates, and returns an empty
   * list when nothing matches.
   */
  private List<Integer> mainTopicPartitions(Collection<TopicPartition> topicPartitions) {
    return topicPartitions.stream()
        .filter(topicPartition -> mainTopicName.equals(topicPartition.topic()))
        .map(TopicPartition::partition)
        .toList();
  }
}
