package com.torneno.expr.server.environment.epex.kafka;

import org.apache.kafka.common.TopicPartition;

/** A partition of the main topic assigned to, or removed from, a worker thread. */
public record KafkaPartitionEvent(TopicPartition topicPartition, KafkaPartitionEventType eventType,
    WorkerThreadIdentifier workerThreadIdentifier) {}
