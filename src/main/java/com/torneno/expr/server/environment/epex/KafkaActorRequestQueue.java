/*
 * Writes actor request records into a Kafka transaction held by one EPExKafkaProducer. Ordinary
 * enqueues target the topic of the configured TopicPartition, while side-effect records go to a
 * separate log topic on that same partition number. The transaction methods delegate directly to
 * the producer, so the order of begin, enqueue, offset sending and commit is up to the caller.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.kafka.CommittedKafkaRecordsMetadata;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducer;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * Enqueues actor request records on the topic of a given TopicPartition through a single producer.
 */
public class KafkaActorRequestQueue implements ExternalActorRequestQueue {
    private static final Logger LOG = Logger.getLogger(KafkaActorRequestQueue.class);
    private final TopicPartition topicPartition;
    private final String sideEffectLogTopicName;
    private final EPExKafkaProducer producer;

    public static KafkaActorRequestQueue create(TopicPartition topicPartition, String sideEffectLogTopicName, EPExKafkaProducer producer) {
        return new KafkaActorRequestQueue(topicPartition, sideEffectLogTopicName, producer);
    }

    KafkaActorRequestQueue(TopicPartition topicPartition, String sideEffectLogTopicName, EPExKafkaProducer producer) {
        this.topicPartition = Objects.requireNonNull(topicPartition);
        this.producer = Objects.requireNonNull(producer);
        this.sideEffectLogTopicName = Objects.requireNonNull(sideEffectLogTopicName);
    }

    @Override
    public void markAsProcessed(Map<TopicPartition, OffsetAndMetadata> offsetMap, ConsumerGroupMetadata consumerGroupMetadata) {
        // Adds the consumed offsets to the producer's current transaction, so they commit or abort
        // together with the records enqueued in it.
        producer.sendOffsetsToTransaction(offsetMap, consumerGroupMetadata);
        // The guard skips building per-partition log strings when debug logging is off.
        if (LOG.isDebugEnabled()) {
            for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : offsetMap.entrySet()) {
                LOG.debug("Partition " + entry.getKey() + " with offset " + entry.getValue().offset() + " marked as processed");
                KafkaNonSensitiveLogger.nsDebugKafkaProducerMarkAsProcessed(producer, entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void abortOnGoingTransaction() {
        producer.abortOngoingTransaction();
    }

    @Override
    public void beginTransaction() {
        producer.beginTransaction();
    }

    @Override
    public void enqueue(List<com.torneno.core.data.Record> actorRequestEval) {
        // Only null is skipped here; an empty list is still handed to the producer, unlike in the
        // two-argument overload.
        if (actorRequestEval != null) {
            enqueueOnPartition(actorRequestEval, topicPartition.topic(), null);
        }
    }

    @Override
    public void enqueue(List<com.torneno.core.data.Record> actorRequestEval, Integer partition) {
        // Null and empty lists are both skipped. A null partition takes the same path as the
        // one-argument enqueue.
        if (actorRequestEval != null && actorRequestEval.size() > 0) {
            enqueueOnPartition(actorRequestEval, topicPartition.topic(), partition);
        }
    }

    @Override
    public CommittedKafkaRecordsMetadata commit() {
        return producer.commit();
    }

    @Override
    public void enqueueOnSideEffectLog(Collection<com.torneno.core.data.Record> actorRequestEval) {
        if (actorRequestEval == null) {
            return;
        }

        // The side-effect log uses the queue's own partition number; for example, a queue for
        // partition 3 writes side effects to partition 3 of the log topic. The collection is
        // copied into an ImmutableList, which rejects null elements.
        enqueueOnPartition(ImmutableList.copyOf(actorRequestEval), sideEffectLogTopicName, topicPartition.partition());
    }

    private void enqueueOnPartition(List<com.torneno.core.data.Record> actorRequestEval, String topic, Integer partition) {
        // With a null partition the records go to topicPartition's topic and the topic argument is
        // not used. Every null-partition call in this class passes that same topic.
        if (partition == null) {
            producer.enqueue(actorRequestEval, topicPartition.topic());
            return;
        }

        producer.enqueueOnPartition(actorRequestEval, topic, partition);
    }

    @Override
    public String toString() {
        return "KafkaActorRequestQueue: " + topicPartition.toString();
    }
}
