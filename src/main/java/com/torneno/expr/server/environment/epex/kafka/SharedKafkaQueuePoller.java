package com.torneno.expr.server.environment.epex.kafka;

import java.util.Collection;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.common.TopicPartition;

/** The queue between the poller and the worker threads, as the poller sees it. */
public interface SharedKafkaQueuePoller {
  /** Queues polled requests on their partitions. */
  void putMessagesOnQueue(Collection<PendingActorRequest> pendingActorRequests);

  /** The topic partitions that have a queue. */
  Set<TopicPartition> getPartitions();

  /**
   * How many polled requests are waiting on the topic partition.
   */
  int getPartitionQueueSize(TopicPartition topicPartition);

  /** Takes the requests to move consumers back to their committed offsets. */
  Collection<ModifyOffsetRequest> getResetOffsetRequests();

  /**
   * Stores the metadata that the workers' transactions on the topic read back.
   */
  void setConsumerGroupMetadata(String topic, ConsumerGroupMetadata metadata);
}
