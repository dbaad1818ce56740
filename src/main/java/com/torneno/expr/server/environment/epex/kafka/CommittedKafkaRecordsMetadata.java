package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.expr.portable.dataprotocol.DataPointer;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * What a committed transaction sent: the metadata of its records, and the pointers of the actors
 * that went to the large actor store instead, by the partition they were sent to.
 */
public record CommittedKafkaRecordsMetadata(List<RecordMetadata> recordMetadata,
    Map<TopicPartition, List<DataPointer>> pointerMetadata) {}
