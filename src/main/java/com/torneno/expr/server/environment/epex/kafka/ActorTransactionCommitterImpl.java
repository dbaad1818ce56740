/*
 * Commits the results of processing a batch of consumed Kafka records for a single
 * topic-partition. commitTransaction and yieldExecutionAndCommit turn each consumed record into an
 * ActorRequestEvaluable, write a marker per request and commit driver state per root runtime UUID,
 * and check that the committed scopes match the scopes the driver handler reports for the
 * partition. They then enqueue outgoing records and commit the partition's Kafka transaction, and
 * only after that delete large actors and remove markers. The updateOffsets overloads skip all of
 * that: they begin a transaction on each partition's external queue and mark one offset as
 * processed with the topic's consumer group metadata. Metrics are committed after a successful
 * Kafka commit and cleared in a finally block on every path, and each failing stage is logged,
 * traced, counted and rethrown.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCommitStageException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableErrorType;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

public class ActorTransactionCommitterImpl implements ActorTransactionCommitter {
    private static final Logger LOG = Logger.getLogger(ActorTransactionCommitterImpl.class);
    private final KafkaProducers kafkaProducers;
    private final ActorDbMarker actorDbMarker;
    private final DriverAccessHandler driverAccessHandler;
    private final TransactionalMetricManager metricsManager;
    private final LargeActorStore largeActorStore;
    /**
     * get is called once for every consumed record being converted, not once at construction.
     */
    private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;

    public ActorTransactionCommitterImpl(KafkaProducers kafkaProducers,
                                         ActorDbMarker actorDbMarker,
                                         DriverAccessHandler driverAccessHandler,
                                         TransactionalMetricManager metricsManager,
                                         LargeActorStore largeActorStore,
                                         Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
        this.kafkaProducers = Objects.requireNonNull(kafkaProducers);
        this.actorDbMarker = Objects.requireNonNull(actorDbMarker);
        this.driverAccessHandler = Objects.requireNonNull(driverAccessHandler);
        this.metricsManager = Objects.requireNonNull(metricsManager);
        this.largeActorStore = Objects.requireNonNull(largeActorStore);
        this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
    }

    @Override
    public void updateOffsetsForTransactionalRecords(ConsumerRecords<String, String> consumerRecords) throws IllegalStateException {
        Objects.requireNonNull(consumerRecords);

        // Delegates to the private overload, which sends each partition's highest record offset
        // plus a fixed increment rather than a consumer position.
        updateOffsets(consumerRecords);
    }

    @Override
    public void updateOffsets(List<KafkaRecordReference> kafkaRecordReferences) {
        Objects.requireNonNull(kafkaRecordReferences);
        // An empty list fails this check too, because its distinct topic count is 0, not 1.
        EPExPreconditions.checkArgument(hasSingleTopic(kafkaRecordReferences), "Can only update offsets for one topic at a time");
        // Keeps one offset per partition, the largest consumer position among its references;
        // positions 5 and 9 on partition 0 send only 9. Positions are sent as they are, without
        // the increment the other overload adds.
        Map<TopicPartition, Long> furthestOffsets = new HashMap<>();
        for (KafkaRecordReference kafkaRecordReference : kafkaRecordReferences) {
            ConsumerRecord<String, String> consumerRecord = kafkaRecordReference.getRecord();
            TopicPartition topicPartition = new TopicPartition(consumerRecord.topic(), consumerRecord.partition());
            long offset = kafkaRecordReference.getConsumerPosition();
            furthestOffsets.merge(topicPartition, offset, Math::max);
        }
        // Each partition gets its own beginTransaction and markAsProcessed call on the queue that
        // kafkaProducers maps to it.
        furthestOffsets.forEach(this::sendOffsetsToKafka);
    }

    private void updateOffsets(final ConsumerRecords<String, String> consumerRecords) throws IllegalStateException {
        final Set<TopicPartition> partitions = consumerRecords.partitions();

        // An empty poll returns before any queue is looked up or any transaction is begun.
        if (partitions.isEmpty()) {
            return;
        }

        // Unlike the list overload, a multi-topic batch fails through checkState here, not
        // checkArgument.
        final List<String> topic = partitions.stream().map(TopicPartition::topic).distinct().toList();
        EPExPreconditions.checkState(
            topic.size() == 1,
            "Tried to update offsets, but topic count was %s, not 1",
            topic.size()
        );

        // Added to the highest offset seen on each partition; records at offsets 40 and 41 send
        // 43.
        int offsetIncrement = 2;

        for (TopicPartition partition : partitions) {
            // A partition with no records falls back to -1, so 1 is sent for it.
            long farthestOffset = consumerRecords.records(partition)
                .stream()
                .map(ConsumerRecord::offset)
                .max(Long::compare)
                .orElse(-1L) + offsetIncrement;

            sendOffsetsToKafka(partition, farthestOffset);
        }
    }

    /**
     * Begins a transaction and marks the offset within it; the consumer group metadata is looked
     * up by the partition's topic.
     */
    private void sendOffsetsToKafka(TopicPartition partition, long farthestOffset) {
        ExternalActorRequestQueue producer = kafkaProducers.getExternalQueue(partition);
        producer.beginTransaction();
        producer.markAsProcessed(
            Collections.singletonMap(partition, new OffsetAndMetadata(farthestOffset)),
            kafkaProducers.getConsumerGroupMetadata(partition.topic())
        );
    }

    /**
     * Counts distinct topics across all references, so one record from a second topic is enough to
     * return false.
     */
    private static boolean hasSingleTopic(List<KafkaRecordReference> kafkaRecordReferences) {
        return kafkaRecordReferences.stream()
            .map(kafkaRecordReference -> kafkaRecordReference.getRecord().topic())
            .distinct()
            .count() == 1;
    }

    @Override
    public TransactionMetadata commitTransaction(final List<ConsumerRecord<String, String>> consumerRecordsForPartition,
                                                 final TopicPartition topicPartition,
                                                 final List<ActorRequestEvaluable> outgoingFlows,
                                                 final List<ActorRequestEvaluable> outgoingSideEffectFlows,
                                                 final List<DataPointer> actorPointers) {
        // An empty batch is rejected before any queue lookup, conversion or driver work.
        EPExPreconditions.checkState(!consumerRecordsForPartition.isEmpty(), "Expected at least 1 offset to be updated");

        final ExternalActorRequestQueue kafkaQueue = kafkaProducers.getExternalQueue(topicPartition);
        // Conversion runs outside the try, so a failure while building a request is not wrapped in
        // AutoscaledProcessCommitStageException and leaves nothing to roll back.
        final List<ActorRequestEvaluable> kafkaRequestsForPartition = consumerRecordsForPartition.stream()
            .map(this::getActorRequestEvaluable)
            .toList();

        try {
            // Driver state and markers are committed before anything is written to Kafka, so a
            // driver failure aborts the partition without enqueuing any flows.
            commitToDriver(topicPartition, kafkaRequestsForPartition);

            // Only side-effect requests targeting this partition are sent here; those for other
            // partitions are left out of this commit. A request with no partition throws
            // IllegalStateException, which the catch below wraps.
            final List<ActorRequestEvaluable> outgoingSideEffectRequests = outgoingSideEffectFlows.stream()
                .filter(
                    actorRequest -> actorRequest.getPartition()
                        .orElseThrow(() -> new IllegalStateException("Expected non-null partition"))
                        .equals(topicPartition.partition())
                )
                .toList();
            // Side-effect records and main-topic records go through the same partition queue, so
            // both are part of the transaction committed below.
            enqueueOnSideEffectLog(kafkaQueue, toRecords(outgoingSideEffectRequests));
            enqueueOnMainTopic(kafkaQueue, toRecords(outgoingFlows));

            // Metrics are committed only once the Kafka commit returns; a failure here skips
            // commitMetrics and the finally block clears them.
            final CommittedKafkaRecordsMetadata committedRecordMetadata = commitTransactionForPartition(kafkaQueue, topicPartition);
            metricsManager.commitMetrics();

            // Large actors and markers are removed only after the Kafka commit succeeds; an
            // exception here is still wrapped as a commit-stage failure even though the Kafka
            // transaction is already committed.
            largeActorStore.deleteActors(actorPointers);
            kafkaRequestsForPartition.forEach(this::removeTransactionMarker);
            // Root runtime UUIDs are collected into a set, so several records sharing a root yield
            // one entry.
            return new TransactionMetadata(
                kafkaRequestsForPartition.stream()
                    .map(ActorRequestEvaluable::getRootRuntimeUuid)
                    .collect(Collectors.toSet()),
                committedRecordMetadata
            );
        } catch (Exception e) {
            // The exception carries each request's own runtime UUID, unlike the success path,
            // which reports root runtime UUIDs.
            Set<String> runtimeUuids = kafkaRequestsForPartition.stream()
                .map(ActorRequestEvaluable::getRuntimeUuid)
                .collect(Collectors.toSet());
            throw new AutoscaledProcessCommitStageException(e, runtimeUuids);
        } finally {
            // Runs on success and failure alike, so no pending metrics carry over to the next
            // transaction on this instance.
            metricsManager.clear();
        }
    }

    /**
     * Follows the same order as commitTransaction but with yielded flows and async subprocesses.
     * Exceptions propagate unwrapped, and the empty-batch check sits inside the try, so metrics
     * are cleared even when it fails.
     */
    @Override
    public long yieldExecutionAndCommit(List<ConsumerRecord<String, String>> consumerRecordsForPartition,
                                             TopicPartition topicPartition,
                                             List<ActorRequestEvaluable> yieldedFlows,
                                             List<ActorRequestEvaluable> asyncSubprocesses,
                                             List<DataPointer> actorPointers) {
        try {
            EPExPreconditions.checkState(!consumerRecordsForPartition.isEmpty(), "Expected at least 1 offset to be updated");

            final ExternalActorRequestQueue kafkaQueue = kafkaProducers.getExternalQueue(topicPartition);
            final List<ActorRequestEvaluable> kafkaRequestsForPartition = consumerRecordsForPartition.stream()
                .map(this::getActorRequestEvaluable)
                .toList();

            commitToDriver(topicPartition, kafkaRequestsForPartition);

            // Yielded flows are enqueued with the consumed partition's number, while async
            // subprocesses use the overload without a partition.
            kafkaQueue.enqueue(toRecords(yieldedFlows), topicPartition.partition());
            kafkaQueue.enqueue(toRecords(asyncSubprocesses));

            final CommittedKafkaRecordsMetadata committedRecordMetadata = commitTransactionForPartition(kafkaQueue, topicPartition);
            metricsManager.commitMetrics();

            largeActorStore.deleteActors(actorPointers);
            kafkaRequestsForPartition.forEach(this::removeTransactionMarker);
            // Returns how many record metadata entries the Kafka commit reported, not the number
            // of consumed records.
            return committedRecordMetadata.recordMetadata().size();
        } finally {
            metricsManager.clear();
        }
    }

    /**
     * Commits the Kafka records of a transaction.  Returns the metadata for the records.
     *
     * @param kafkaQueue kafka queue
     * @param topicPartition TopicPartition The topic-partition to commit a transaction for
     */
    private CommittedKafkaRecordsMetadata commitTransactionForPartition(ExternalActorRequestQueue kafkaQueue, TopicPartition topicPartition) {
        try {
            return kafkaQueue.commit();
        } catch (Exception e) {
            EPExTracingUtils.logAndAddToTrace(LOG, "ERROR in COMMIT on partition " + topicPartition, e);
            KafkaNonSensitiveLogger.nsErrorKafkaCommitFailed(topicPartition, e);
            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorKafkaFailure();
            // Rethrown after logging so the caller's remaining steps (metrics commit, actor
            // deletion, marker removal) do not run.
            throw e;
        }
    }

    private void enqueueOnMainTopic(ExternalActorRequestQueue epexMainQueue, List<Record> outgoingFlows) {
        try {
            // The null check guards only the metric; enqueue is still called with whatever list
            // was given.
            if (outgoingFlows != null) {
                ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordProcessEnqueue(outgoingFlows.size());
            }

            // Passes null as the partition argument, whereas yieldExecutionAndCommit passes the
            // consumed partition number for yielded flows.
            epexMainQueue.enqueue(outgoingFlows, null);
        } catch (Exception e) {
            String messagePrefix = "ERROR in KAFKA ENQUEUE of flows ";
            String messageSuffix = " onto " + kafkaProducers.getMainTopicName();
            // The full list of records is placed in the traced message, while the non-sensitive
            // logger receives only the failure type and exception.
            EPExTracingUtils.logAndAddToTrace(LOG, messagePrefix + outgoingFlows + messageSuffix, e);
            KafkaNonSensitiveLogger.nsErrorKafkaEnqueueFailure(KafkaEnqueueFailureType.FLOWS_TO_MAIN_TOPIC, e);
            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorKafkaFailure();
            throw e;
        }
    }

    private void enqueueOnSideEffectLog(ExternalActorRequestQueue sideEffectLogQueue, List<Record> outgoingSideEffectLogFlows) {
        try {
            sideEffectLogQueue.enqueueOnSideEffectLog(outgoingSideEffectLogFlows);
        } catch (Exception e) {
            String messagePrefix = "ERROR in KAFKA ENQUEUE  of side effect flows ";
            String messageSuffix = " onto " + kafkaProducers.getSideEffectTopicName();
            EPExTracingUtils.logAndAddToTrace(LOG, messagePrefix + outgoingSideEffectLogFlows + messageSuffix, e);
            KafkaNonSensitiveLogger.nsErrorKafkaEnqueueFailure(KafkaEnqueueFailureType.SIDE_EFFECT_FLOWS_TO_SIDE_EFFECT_TOPIC, e);
            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorKafkaFailure();
            throw e;
        }
    }

    /**
     * Any failure is counted as a datastore failure and rethrown, which aborts commitToDriver
     * before that root's driver commit runs.
     */
    private void writeTransactionMarker(ActorRequestEvaluable actorRequestEvaluable) {
        try {
            actorDbMarker.writeMarker(actorRequestEvaluable);
        } catch (Exception e) {
            String message = "ERROR in writing marker for ";
            EPExTracingUtils.logAndAddToTrace(LOG, message + actorRequestEvaluable, e);
            ActorRequestEvaluableNonSensitiveLogger.nsErrorActorRequestEvaluable(
                ActorRequestEvaluableErrorType.WRITE_MARKER_FAILED,
                actorRequestEvaluable,
                e
            );
            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorDatastoreFailure();
            throw e;
        }
    }

    /**
     * Called only after the Kafka commit; a failure here stops removal for the remaining requests
     * in the list.
     */
    private void removeTransactionMarker(ActorRequestEvaluable actorRequestEvaluable) {
        try {
            actorDbMarker.removeMarker(actorRequestEvaluable);
        } catch (Exception e) {
            String message = "ERROR in removing marker for ";
            EPExTracingUtils.logAndAddToTrace(LOG, message + actorRequestEvaluable, e);
            ActorRequestEvaluableNonSensitiveLogger.nsErrorActorRequestEvaluable(
                ActorRequestEvaluableErrorType.REMOVE_MARKER_FAILED,
                actorRequestEvaluable,
                e
            );
            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorDatastoreFailure();
            throw e;
        }
    }

    /**
     * Groups requests by root runtime UUID, then, for each group, writes that group's markers and
     * commits the driver access for that root and partition number. Requests A and B with root r1
     * and C with root r2 produce two driver commits. Group order follows the HashMap and is not
     * fixed.
     */
    private void commitToDriver(TopicPartition topicPartition, List<ActorRequestEvaluable> requests) {
        try {
            final Map<String, List<ActorRequestEvaluable>> transactionKeysByRootUuid = new HashMap<>();
            for (ActorRequestEvaluable request : requests) {
                List<ActorRequestEvaluable> keysToMark = transactionKeysByRootUuid.computeIfAbsent(
                    request.getRootRuntimeUuid(),
                    uuid -> new ArrayList<>()
                );
                keysToMark.add(request);
            }

            //ensure that all of the markers are written before the commit happens
            transactionKeysByRootUuid.forEach((key, value) -> {
                // Markers are written per group immediately before that group's commit, so an
                // earlier group may already be committed when a later group's marker write fails.
                value.forEach(this::writeTransactionMarker);
                // The span is closed by try-with-resources even when commitToDriver throws.
                try(final CloseableSpan span = TracingHelper.createCloseableSpanIfParent("driverCommit")) {
                    int partition = topicPartition.partition();
                    TracingHelper.setTag("partition", partition);
                    driverAccessHandler.getDriverAccess(partition, key).commitToDriver();
                }
            });

            // Runs only after every group has committed successfully; a mismatch thrown here is
            // also logged and counted by the catch below.
            validateCommittedScopes(transactionKeysByRootUuid.keySet(), topicPartition);
        } catch (Exception e) {
            String message = "Error in driver commit on topic partition: " + topicPartition;
            EPExTracingUtils.logAndAddToTrace(LOG, message, e);
            DriverNonSensitiveLogger.nsErrorDriverCommitFailed(topicPartition, e);
            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorDatastoreFailure();
            throw e;
        }
    }

    /**
     * The two sets must be equal: a scope committed but not referenced on the partition, or
     * referenced but not committed, both fail.
     */
    private void validateCommittedScopes(Set<String> commitedScopes, TopicPartition topicPartition)
        throws AutoscaledProcessIllegalStateRuntimeException
    {
        Set<String> referencedScopes = driverAccessHandler.getScopesOnPartition(topicPartition.partition());
        if (!commitedScopes.equals(referencedScopes)) {
            final String msg =
                "Committed data for the following scopes {%s}, but found references to {%s} on partition %s"
                    .formatted(commitedScopes, referencedScopes, topicPartition);
            DriverNonSensitiveLogger.nsErrorDriverCommitScopeMismatch(
                toUuidList(commitedScopes),
                toUuidList(referencedScopes),
                topicPartition
            );
            throw new AutoscaledProcessIllegalStateRuntimeException(msg);
        }
    }

    /**
     * Strings that UUID.fromString rejects become null entries, so the result keeps one entry per
     * input, and toList permits the nulls.
     */
    private static List<UUID> toUuidList(Set<String> stringSet) {
        return stringSet.stream()
            .map(s -> {
                try {
                    return UUID.fromString(s);
                } catch (Exception e) {
                    return null;
                }
            })
            .toList();
    }


    /**
     * The factory is fetched from the supplier on every call.
     */
    private ActorRequestEvaluable getActorRequestEvaluable(ConsumerRecord<String, String> consumerRecord) {
        return actorRequestEvaluableFactorySupplier.get().build(consumerRecord);
    }

    /**
     * Keeps the input order, converting each request with toRecord.
     */
    private static List<Record> toRecords(List<ActorRequestEvaluable> requests) {
        return requests
            .stream()
            .map(ActorRequestEvaluable::toRecord)
            .toList();
    }
}
