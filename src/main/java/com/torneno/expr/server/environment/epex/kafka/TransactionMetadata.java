package com.torneno.expr.server.environment.epex.kafka;

import java.util.Set;

/** What a committed transaction of a partition holds: the root runtimes it committed, and its Kafka records. */
public record TransactionMetadata(Set<String> committedRootRuntimes, CommittedKafkaRecordsMetadata kafkaRecordsMetadata) {}
