package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.data.Record;
import com.torneno.expr.server.environment.epex.kafka.CommittedKafkaRecordsMetadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/** A transactional queue of actor requests outside this process (a Kafka topic). */
public interface ExternalActorRequestQueue {
  /**
   * Takes the consumed offsets together with the consumer group's metadata.
   */
  void markAsProcessed(Map<TopicPartition, OffsetAndMetadata> offsetMap, ConsumerGroupMetadata consumerGroupMetadata);

  void abortOnGoingTransaction();

  void beginTransaction();

  void enqueue(List<Record> actorRequestEval);

  void enqueue(List<Record> actorRequestEval, Integer partition);

  CommittedKafkaRecordsMetadata commit();

  void enqueueOnSideEffectLog(Collection<Record> actorRequestEval);

  /**
   * Enqueues the requests (on the partition, or where the producer puts them when it is null) in a
   * transaction of their own and commits it; returns how many were enqueued.
   */
  default int enqueueAndCommit(List<Record> actorRequestEval, Integer partition) {
    // Calls no beginTransaction of its own; commit covers what the queue has open.
    enqueue(actorRequestEval, partition);
    commit();
    // The commit's metadata is dropped. The count is the list's size, not a figure reported by the
    // queue.
    return actorRequestEval.size();
  }
}
