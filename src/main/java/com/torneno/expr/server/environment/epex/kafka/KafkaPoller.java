package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * The poller of the executor's pool: it reads actor requests from the main topic and the side effect
 * log and queues them for the workers of their partitions. Before each poll it moves back the
 * partitions whose transactions failed; after it, it pauses partitions whose queue is full and
 * resumes them once their workers have taken their requests.
 */
public class KafkaPoller {
  private static final Logger LOG = Logger.getLogger(KafkaPoller.class);

  private final EPExKafkaConsumer consumer;
  private final SharedKafkaQueuePoller sharedKafkaQueue;
  private final int fullQueueSize;
  private final Set<TopicPartition> pausedPartitions = new HashSet<>();

  public KafkaPoller(EPExKafkaConsumer consumer, SharedKafkaQueuePoller sharedKafkaQueue) {
    this.consumer = Objects.requireNonNull(consumer);
    this.sharedKafkaQueue = Objects.requireNonNull(sharedKafkaQueue);
    // A partition's queue counts as full once it holds one poll's maximum record count.
    this.fullQueueSize = ConfigurationFactory.getConfiguration(EPExConfiguration.class).getMaxPollRecords();
  }

  /** Opens the consumer of the main topic and joins its group, unless it is open. */
  public void open() {
    if (!consumer.isMainConsumerOpen()) {
      consumer.openMainConsumer();
      consumer.subscribe();
      // A new consumer has nothing paused, so old entries must go or controlFlow would never pause
      // those partitions again.
      pausedPartitions.clear();
    }
  }

  /** One round: reset what failed, poll, queue what was polled, pause or resume the partitions. */
  public void poll() {
    // Resets run before the poll, so the failed partitions' requests are read again from their
    // committed offsets in this round.
    for (ModifyOffsetRequest request : sharedKafkaQueue.getResetOffsetRequests()) {
      try {
        consumer.resetOffset(request);
      } catch (IllegalStateException e) {
        LOG.warn("Could not move " + request.topicPartition() + " back to its committed offset", e);
      }
    }
    List<PendingActorRequest> requests = consumer.poll();
    // The group metadata is read after the poll, which is where a rebalance changes it, and is
    // handed on every round for the workers' transactions.
    sharedKafkaQueue.setConsumerGroupMetadata(consumer.getMainTopicName(), consumer.getMainTopicGroupMetadata());
    sharedKafkaQueue.setConsumerGroupMetadata(consumer.getSideEffectTopicName(), consumer.getSideEffectTopicGroupMetadata());
    if (!requests.isEmpty()) {
      sharedKafkaQueue.putMessagesOnQueue(requests);
    }
    controlFlow();
  }

  private void controlFlow() {
    // Iterates a copy, so changes to the shared queue during the loop do not disturb it.
    for (TopicPartition topicPartition : new ArrayList<>(sharedKafkaQueue.getPartitions())) {
      int size = sharedKafkaQueue.getPartitionQueueSize(topicPartition);
      if (size >= fullQueueSize) {
        // Pauses only once per partition; pausedPartitions holds what the consumer has paused.
        if (pausedPartitions.add(topicPartition)) {
          consumer.pausePartitionPolling(topicPartition);
        }
      } else if (size == 0
          && (pausedPartitions.remove(topicPartition) || topicPartition.topic().equals(consumer.getSideEffectTopicName()))) {
        // a drained side effect partition that is no longer checked also leaves the queue
        consumer.resumePartitionPolling(topicPartition);
      }
    }
  }

  /** Closes the consumer of the main topic, which leaves its group and gives up its partitions. */
  public void close() {
    if (consumer.isMainConsumerOpen()) {
      consumer.closeMainConsumer();
    }
  }
}
