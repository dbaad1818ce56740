/*
 * Declares the calls a worker makes on one producer, which Kafka's transactional producer API
 * orders as begin, then send records and offsets, then commit or abort; only the signatures are
 * shown.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.data.Record;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;

/** A transactional producer of actor requests and process metadata. */
public interface EPExKafkaProducer {
  void beginTransaction();

  CommittedKafkaRecordsMetadata commit();

  /**
   * The offsets are tied to the consumer group metadata passed in, as Kafka's transactional offset
   * commit requires.
   */
  void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, ConsumerGroupMetadata groupMetadata);

  void close();

  int enqueue(List<Record> actorRequestEvaluableRecords, String topic);

  int enqueueOnPartition(List<Record> actorRequestEvaluableRecords, String topic, Integer partition);

  /**
   * The value can be what a KafkaEPExMetadataSerializationHelper's asSerializable returns, and the
   * headers travel beside that value.
   */
  int enqueueMetadataRecord(String topic, String metadataKey, SerializableObject value, Header... headers);

  void abortOngoingTransaction();

  String getProducerId();
}
