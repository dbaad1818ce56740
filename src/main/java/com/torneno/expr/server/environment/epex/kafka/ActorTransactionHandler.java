package com.torneno.expr.server.environment.epex.kafka;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecords;

/**
 * A worker's Kafka transactions: begun over the records it takes, committed once their actors and the
 * flows that follow have run, or yielded.
 */
public interface ActorTransactionHandler {
  /** Takes the records that the next transaction consumes, and begins it. */
  void updateKafkaReference(List<KafkaRecordReference> kafkaRecordReferences)
      throws IllegalStateException, NullPointerException;

  /** The records of the transaction under way: empty when nothing remains to commit. */
  ConsumerRecords<String, String> getKafkaRecords();

  /** Commits unless requests still wait in memory; side effects it writes become the next transaction's records. */
  void initiateTransaction() throws IllegalStateException;

  /**
   * Commits before every in-memory request has run; the justification records why the worker
   * yields.
   */
  void yieldExecutionAndCommit(YieldJustification justification);
}
