package com.torneno.expr.server.environment.epex.kafka;

import java.util.Collection;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * The queue between the poller and the worker threads, as the workers and the consumer's rebalance
 * handling see it: each partition of the main topic is run by one worker, which takes the polled
 * requests of its partitions and learns of the partitions given to it or taken from it.
 */
public interface WorkerThreadQueue {
  /** The polled requests of the worker's partitions, of one topic, at most a batch. */
  Collection<PendingActorRequest> poll(WorkerThreadIdentifier workerThreadIdentifier);

  /** The partitions assigned to or removed from the worker since it last asked. */
  Collection<KafkaPartitionEvent> getPartitionEvents(WorkerThreadIdentifier workerThreadIdentifier);

  /** Gives the partition to the worker that runs the fewest. */
  void assign(int partition);

  /** Takes the partition from its worker, dropping its polled requests. */
  void remove(int partition);

  /** Stops handing out the side effect log's records of the partition. */
  void removeSideEffectPartition(int partition);

  /** Drops the polled requests of the partition. */
  void clearWorkerQueue(TopicPartition topicPartition);

  /** Asks the poller to move the partition's consumers back to their committed offsets. */
  void putResetOffsetRequest(ModifyOffsetRequest offsetRequest);

  /** The group metadata of the consumer of the topic, which a transaction marks its offsets with. */
  ConsumerGroupMetadata getConsumerGroupMetadata(String topic);
}
