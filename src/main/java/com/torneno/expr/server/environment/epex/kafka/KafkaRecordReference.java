package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.expr.portable.dataprotocol.DataPointer;

import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * The Kafka record that an actor request was read from (with the actor in its value), the pointer
 * to the actor when the record carried one, and the consumer's position after it.
 */
public interface KafkaRecordReference {
  ConsumerRecord<String, String> getRecord();

  Optional<DataPointer> getReference();

  /**
   * The next offset the consumer reads from the record's partition.
   */
  long getConsumerPosition();
}
