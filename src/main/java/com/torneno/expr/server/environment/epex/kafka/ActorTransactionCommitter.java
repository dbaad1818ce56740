package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;

/** Commits a partition's transaction: the driver's data, the outgoing requests and the consumed offsets. */
public interface ActorTransactionCommitter {
  /** Begins the transactions of the records' partitions, marking the records consumed. */
  void updateOffsets(List<KafkaRecordReference> kafkaRecordReferences);

  /** Begins the transactions of records a transaction wrote (the side effect log's), marking them consumed. */
  void updateOffsetsForTransactionalRecords(ConsumerRecords<String, String> consumerRecords) throws IllegalStateException;

  /**
   * Commits the partition's transaction: the offsets of the consumed records, the outgoing flows
   * and side effect flows, and the pointers of actors held in the large actor store. Returns the
   * metadata of what was committed.
   */
  TransactionMetadata commitTransaction(List<ConsumerRecord<String, String>> consumerRecordsForPartition,
      TopicPartition topicPartition, List<ActorRequestEvaluable> outgoingFlows,
      List<ActorRequestEvaluable> outgoingSideEffectFlows, List<DataPointer> actorPointers);

  /** Commits with the requests not yet run queued again on the main topic; returns how many records it sent. */
  long yieldExecutionAndCommit(List<ConsumerRecord<String, String>> consumerRecordsForPartition,
      TopicPartition topicPartition, List<ActorRequestEvaluable> yieldedFlows,
      List<ActorRequestEvaluable> asyncSubprocesses, List<DataPointer> actorPointers);
}
