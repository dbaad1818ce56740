package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.Collection;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/** An actor request waiting in a queue. */
public interface PendingActorRequest {
  /** When the request was queued, in epoch milliseconds. */
  long getQueuedTime();

  ActorRequestEvaluable getActorRequestEvaluable();

  /** The checks the request must pass before its actor runs. */
  Collection<InternalPrePredicate> getPrePredicates();

  /** The Kafka record the request was read from, when it came from Kafka. */
  Optional<KafkaRecordReference> getKafkaReference();

  /** The Kafka record the request was read from, when it came from Kafka. */
  default Optional<ConsumerRecord<String, String>> getKafkaRecord() {
    return getKafkaReference().map(KafkaRecordReference::getRecord);
  }

  /** The partition of the request: its Kafka record's, or the one its actor request is assigned to. */
  default int getPartition() {
    // A Kafka record's partition wins over the actor request's; when there is neither, this throws
    // IllegalStateException.
    return getKafkaRecord().map(ConsumerRecord::partition)
        .orElseGet(() -> getActorRequestEvaluable().getPartition()
            .orElseThrow(() -> new IllegalStateException("Actor request " + this + " has no partition")));
  }
}
