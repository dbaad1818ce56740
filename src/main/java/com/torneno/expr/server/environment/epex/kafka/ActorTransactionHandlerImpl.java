/*
 * Tracks one batch of Kafka consumer records, grouped by topic partition, along with any data
 * pointers that came with them, and turns each batch into per-partition commits through
 * ActorTransactionCommitter. updateKafkaReference must run first to load a batch. After that,
 * initiateTransaction either commits the batch or commits and yields it with
 * yieldExecutionAndCommit. A full transaction swaps the batch for the side-effect records it just
 * wrote, so the next round reads from the side-effect log topic. A yield clears the batch
 * entirely. Pending work for each partition is pulled out of InMemoryActorRequestQueueHandler by
 * partition number during each commit.
 */
package com.torneno.expr.server.environment.epex.kafka;

import static com.torneno.expr.server.environment.epex.EPExPreconditions.checkState;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestFlags;
import com.torneno.expr.server.environment.epex.logging.ActorProcessingNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

public class ActorTransactionHandlerImpl implements ActorTransactionHandler {
    private static final Logger LOG = Logger.getLogger(ActorTransactionHandlerImpl.class);

    private final EPExConfiguration config;
    private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
    /**
     * Current batch: null before the first update and after a yield, and replaced by the written
     * side-effect records after a full transaction.
     */
    private ConsumerRecords<String, String> kafkaRecords;
    private final ActorTransactionCommitter actorTransactionCommitter;
    private final InMemoryActorRequestQueueHandler inMemoryQueueHandler;
    /**
     * Pointers grouped by partition; each partition's entry is removed once it has been handed to
     * the committer, so a pointer is committed at most once.
     */
    private Map<TopicPartition, List<DataPointer>> actorPointers;

    /**
     * Shared empty list passed to the committer for partitions that have no pointers.
     */
    private static final List<DataPointer> EMPTY_POINTER_LIST = new ArrayList<>(0);

    public ActorTransactionHandlerImpl(
        ActorTransactionCommitter actorTransactionCommitter,
        InMemoryActorRequestQueueHandler inMemoryQueueHandler,
        EPExConfiguration config,
        Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier
    ) {
        this.actorTransactionCommitter = requireNonNull(actorTransactionCommitter);
        this.inMemoryQueueHandler = requireNonNull(inMemoryQueueHandler);
        this.config = requireNonNull(config);
        // The factory is fetched from this supplier each time a yielded request is rebuilt, not at
        // construction.
        this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;

        this.actorPointers = null;
        this.kafkaRecords = null;
    }

    @Override
    public void updateKafkaReference(final List<KafkaRecordReference> kafkaRecordReferences) throws IllegalStateException, NullPointerException {
        requireNonNull(kafkaRecordReferences);
        var consumerRecordMap = Maps.<TopicPartition, List<ConsumerRecord<String, String>>>newHashMap();
        var dataPointers = Maps.<TopicPartition, List<DataPointer>>newHashMap();
        for (KafkaRecordReference reference : kafkaRecordReferences ) {
            var consumerRecord = reference.getRecord();
            // Each record must belong to the main topic or the side-effect log topic. A list
            // holding both passes this check but later fails the single-topic check before any
            // commit.
            checkState(
                consumerRecord.topic().equals(config.getTopicName()) || consumerRecord.topic().equals(config.getSideEffectLogTopicName()),
                "Tried to update kafka reference to an invalid topic: %s ",
                consumerRecord.topic()
            );

            var topicPartition = createTopicPartition(consumerRecord);
            var records = consumerRecordMap.computeIfAbsent(
                topicPartition, tp -> new ArrayList<>()
            );
            records.add(consumerRecord);

            // Records without a reference still join the batch, so a partition can have records
            // but no pointer entry.
            reference.getReference().ifPresent(pointer ->
                dataPointers.computeIfAbsent(
                    topicPartition, tp -> new ArrayList<>()
                ).add(pointer)
            );
        }
        // The previous batch and pointers are replaced outright, not merged.
        this.actorPointers = dataPointers;
        this.kafkaRecords = new ConsumerRecords<>(consumerRecordMap);
        // Offsets are passed along only after every record has passed the topic check, because a
        // failed check throws before this point.
        actorTransactionCommitter.updateOffsets(kafkaRecordReferences);
    }

    @Override
    public ConsumerRecords<String, String> getKafkaRecords() {
        return kafkaRecords;
    }

    @Override
    public void yieldExecutionAndCommit(YieldJustification justification) {
        requireNonNull(justification);
        // A commit needs a loaded, non-empty batch; calling updateKafkaReference again after a
        // yield or an empty full transaction meets this.
        checkState(kafkaRecords != null && !kafkaRecords.isEmpty(), "Attempted to initiate transaction without reference to Kafka");
        assertOneTopicInKafkaReference();

        if (justification == YieldJustification.TIME_LIMIT) {
            long executorYieldTimeMs = config.getExecutorYieldTimeMs();
            // Minutes are truncated, so for example 150000 ms is logged as 2 minutes.
            long executorYieldTimeMinutes = MILLISECONDS.toMinutes(executorYieldTimeMs);
            LOG.info(String.format(
                "%s Execution took more than %s ms which is roughly %s minutes",
                justification,
                executorYieldTimeMs,
                executorYieldTimeMinutes
            ));
            ActorProcessingNonSensitiveLogger.nsInfoExecutionYielded(executorYieldTimeMinutes);
         } else {
            LOG.info(justification.toString());
        }

        try (CloseableSpan span = TracingHelper.createCloseableSpan("epexYieldTransaction")) {
            TracingHelper.setTag("reason", justification);

            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordYieldAttempt();

            long kafkaCommitCount = 0;

            // Check each partition for state to store
            for (TopicPartition topicPartition : kafkaRecords.partitions()) {
                int partition = topicPartition.partition();

                // Requests yielded before they finish are rebuilt with their yielded flag set to
                // true before they are stored, while async requests are passed through unchanged.
                var yieldedFlows = inMemoryQueueHandler.dequeuePendingActorRequestsForYield(partition);
                var yieldedActorRequestEvaluables = addYieldedFlag(yieldedFlows);
                var asyncSubprocesses = toARE(inMemoryQueueHandler.dequeuePendingAsyncRequests(partition));
                // remove both reads and drops the entry in one step, so pointers that have been
                // committed do not stay in the map.
                List<DataPointer> pointers = actorPointers.containsKey(topicPartition)
                    ? actorPointers.remove(topicPartition)
                    : EMPTY_POINTER_LIST;

                // The committer returns a count for each partition; the sum of these counts is
                // recorded as the number of actors yielded.
                kafkaCommitCount += actorTransactionCommitter.yieldExecutionAndCommit(
                    kafkaRecords.records(topicPartition),
                    topicPartition,
                    yieldedActorRequestEvaluables,
                    asyncSubprocesses,
                    pointers
                );

            }

            ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordNumActorsYielded(kafkaCommitCount);

            // Dropping the batch forces a fresh updateKafkaReference before the next commit or
            // yield.
            kafkaRecords = null;
            actorPointers = null;
        }
    }

    @Override
    public void initiateTransaction() throws IllegalStateException {
        checkState(kafkaRecords != null && !kafkaRecords.isEmpty(), "Attempted to initiate transaction without reference to Kafka");
        assertOneTopicInKafkaReference();

        // While in-memory actors are still waiting, nothing is committed and the batch and
        // pointers are kept for a later call.
        if (inMemoryQueueHandler.hasActorsToProcess()) {
            return;
        }

        try (var span = TracingHelper.createCloseableSpan("epexFullTransaction")) {
            Map<TopicPartition, List<ConsumerRecord<String, String>>> writtenSideEffects = Maps.newHashMap();
            Map<TopicPartition, List<DataPointer>> writtenActorPointers = Maps.newHashMap();

            for (TopicPartition topicPartition: kafkaRecords.partitions()) {
                int partition = topicPartition.partition();

                var asyncRequests = inMemoryQueueHandler.dequeuePendingAsyncRequests(partition);
                // Async requests and side effects are dequeued together for each partition, so
                // both are committed in the same transaction as that partition's consumed records.
                var sideEffectRequests = inMemoryQueueHandler.dequeuePendingSideEffects(partition);
                var pointers = actorPointers.containsKey(topicPartition)
                    ? actorPointers.remove(topicPartition)
                    : EMPTY_POINTER_LIST;


                TransactionMetadata transactionMetadata = actorTransactionCommitter.commitTransaction(
                    kafkaRecords.records(
                        topicPartition
                    ),
                    topicPartition,
                    toARE(asyncRequests),
                    toARE(sideEffectRequests),
                    pointers
                );

                var kafkaRecordsMetadata = transactionMetadata.kafkaRecordsMetadata();
                // Pointer metadata from every partition is gathered into the next round's pointer
                // map.
                writtenActorPointers.putAll(
                    kafkaRecordsMetadata.pointerMetadata()
                );

                // Only metadata on the side-effect log topic is paired with the side-effect
                // requests, matched by position, so the committer must report it in the same order
                // the requests were given.
                var writtenSideEffectMetadata = getMetadataOnTopic(
                    kafkaRecordsMetadata.recordMetadata(),
                    config.getSideEffectLogTopicName()
                );

                var writtenConsumerRecords = getWrittenConsumerRecords(
                    writtenSideEffectMetadata,
                    sideEffectRequests
                );
                for (var consumerRecord: writtenConsumerRecords) {
                    var consumerRecordTopicPartition = createTopicPartition(consumerRecord);
                    // Only the partition number is compared, because written records sit on the
                    // side-effect topic while the batch may still be on the main topic.
                    checkState(
                        consumerRecordTopicPartition.partition() == partition,
                        "Wrote side effects to partition %s but existing kafka reference is %s",
                        consumerRecordTopicPartition,
                        topicPartition
                    );

                    writtenSideEffects.computeIfAbsent(
                        consumerRecordTopicPartition,
                        tp -> new ArrayList<>()
                    ).add(consumerRecord);
                }

                // Written side effects are put back on the partition's in-memory queue so they can
                // be processed next.
                if (!sideEffectRequests.isEmpty()) {
                    inMemoryQueueHandler.enqueueWrittenSideEffects(partition, sideEffectRequests);

                    Set<String> currentRootRuntimes = sideEffectRequests.stream()
                        .map(p -> p.getActorRequestEvaluable().getRootRuntimeUuid())
                        .collect(Collectors.toSet());

                    // Any root runtime the commit reported but that has no side effect in this
                    // batch has its actor scope cleared. For example, if the committed runtimes
                    // are {a, b} and the side effects carry only a, then scope b is cleared. This
                    // step runs only when the partition wrote side effects.
                    transactionMetadata.committedRootRuntimes().stream()
                        .filter(Predicate.not(currentRootRuntimes::contains))
                        .forEach(runtime -> inMemoryQueueHandler.clearActorScope(partition, runtime));
                }
            }

            actorPointers = writtenActorPointers;
            // The written side effects become the new batch. If none were written, the batch is
            // empty and the next initiateTransaction or yield fails its precondition until
            // updateKafkaReference runs.
            kafkaRecords = new ConsumerRecords<>(writtenSideEffects);
            // Offsets are registered for the records that were just produced, so that consuming
            // them later lines up with the committed transaction.
            actorTransactionCommitter.updateOffsetsForTransactionalRecords(kafkaRecords);
        }
    }

    /**
     * Rebuilds each request from its record with the yielded flag turned on, using a factory taken
     * from the supplier for each request.
     */
    private List<ActorRequestEvaluable> addYieldedFlag(List<PendingActorRequest> pendingActorRequests) {
        return pendingActorRequests.stream().map(pendingActorRequest ->  {
            var actorRequestEvaluable = pendingActorRequest.getActorRequestEvaluable();
            return actorRequestEvaluableFactorySupplier.get()
                .build(ActorRequestFlags.updateYieldedFlag(
                    actorRequestEvaluable.toRecord(),
                    true
                ));
        }).toList();
    }

    private List<RecordMetadata> getMetadataOnTopic(List<RecordMetadata> metadata, String topic) {
        return metadata
            .stream()
            .filter(recordMetadata -> recordMetadata.topic().equals(topic))
            .toList();
    }

    /**
     * Counts distinct topic names across the batch's partitions. For example, (main,0) and
     * (main,1) give 1 and pass, while (main,0) and (side,0) give 2 and throw.
     */
    private void assertOneTopicInKafkaReference() {
        long topicCount = kafkaRecords.partitions()
          .stream()
          .map(TopicPartition::topic)
          .distinct()
          .count();

        checkState(
            topicCount == 1,
            "Trying to commit a transaction when there are %s different topics in the kafka reference",
            topicCount
        );
    }

    /**
     * Pairs the i-th metadata entry with the i-th side-effect request. For example, with three
     * side effects and three metadata entries at offsets 10, 11 and 12, the first request's JSON
     * is placed at offset 10.
     */
    private List<ConsumerRecord<String, String>> getWrittenConsumerRecords(
        List<RecordMetadata> recordMetadataList,
        List<PendingActorRequest> outgoingSideEffectLogRequests
    ) {
        // Rebuild consumer records for the written side effects from their record metadata
        Queue<ActorRequestEvaluable> sideEffectActorRequests = outgoingSideEffectLogRequests
          .stream()
          .map(PendingActorRequest::getActorRequestEvaluable)
          .collect(Collectors.toCollection(LinkedList::new));

        List<ConsumerRecord<String, String>> writtenConsumerRecords = new ArrayList<>();
        // Both lists must be the same length. Without this check, remove would throw on a short
        // queue, or extra requests would be silently dropped.
        checkState(
            sideEffectActorRequests.size() == recordMetadataList.size(),
            "Generated %s record metadata for %s side effects",
             recordMetadataList.size(),
             sideEffectActorRequests.size()
        );

        for (RecordMetadata recordMetadata: recordMetadataList) {
            var sideEffectActorRequest = sideEffectActorRequests.remove();
            ConsumerRecord<String,String> consumerRecord = new ConsumerRecord<>(
                recordMetadata.topic(),
                recordMetadata.partition(),
                recordMetadata.offset(),
                null,
                sideEffectActorRequest.toJson()
            );

            writtenConsumerRecords.add(consumerRecord);
        }

        return writtenConsumerRecords;
    }

    private static List<ActorRequestEvaluable> toARE(List<PendingActorRequest> pendingActorRequests) {
        return pendingActorRequests.stream().map(PendingActorRequest::getActorRequestEvaluable).toList();
    }


    /**
     * Identifies a record by its topic and partition number, not its offset.
     */
    protected static TopicPartition createTopicPartition(ConsumerRecord<String, String> consumerRecord) {
        return new TopicPartition(consumerRecord.topic(), consumerRecord.partition());
    }

}
