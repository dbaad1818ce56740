/*
 * Sends batches of actor request records to Kafka through one transactional bootstrap producer and
 * an ExternalActorRequestQueue built from it. The two are created together and replaced together
 * after a failed enqueue. For each request whose actor definition is outer, a PROCESS_REQUESTED
 * history event is first enqueued on the same producer to the metadata topic; the converted
 * records then go through enqueueAndCommit. In request, all use of the producer and queue happens
 * under the instance lock, so a concurrent batch never sees a half-replaced pair.
 */
package com.torneno.expr.server.environment.epex;

import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducer;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducerInfoEventType;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.ProcessMetadataNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.apache.kafka.common.errors.InvalidProducerEpochException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.log4j.Logger;

/**
 * Enqueues actor requests through a transactional bootstrap producer, recreating it after failures.
 */
final class BootstrapKafkaActorRequester {
    private static final Logger LOG = Logger.getLogger(BootstrapKafkaActorRequester.class);
    private final EPExKafkaProducerFactory producerFactory;
    private final Function<EPExKafkaProducer, ExternalActorRequestQueue> actorRequestQueueFunction;
    /**
     * Only initActorRequestQueue reassigns this field, and it does so after failures, so it is not
     * final. In request, reads and swaps happen under the lock.
     */
    private EPExKafkaProducer bootstrapProducer;
    private ExternalActorRequestQueue actorRequestQueue;
    private final RegisteredKafkaTopic<ProcessMetadata> epexMetadataKafkaTopic;
    private final KafkaEPExMetadataSerializationHelper metadataSerializationHelper;

    public static BootstrapKafkaActorRequester create(
            EPExKafkaProducerFactory producerFactory,
            Function<EPExKafkaProducer, ExternalActorRequestQueue> actorRequestQueueFunction,
            RegisteredKafkaTopic<ProcessMetadata> epexMetadataKafkaTopic,
            KafkaEPExMetadataSerializationHelper metadataSerializationHelper) {
        return new BootstrapKafkaActorRequester(producerFactory, actorRequestQueueFunction, epexMetadataKafkaTopic, metadataSerializationHelper);
    }

    private BootstrapKafkaActorRequester(
            EPExKafkaProducerFactory producerFactory,
            Function<EPExKafkaProducer, ExternalActorRequestQueue> actorRequestQueueFunction,
            RegisteredKafkaTopic<ProcessMetadata> epexMetadataKafkaTopic,
            KafkaEPExMetadataSerializationHelper metadataSerializationHelper) {
        this.producerFactory = Objects.requireNonNull(producerFactory);
        this.actorRequestQueueFunction = Objects.requireNonNull(actorRequestQueueFunction);
        this.epexMetadataKafkaTopic = epexMetadataKafkaTopic;
        this.metadataSerializationHelper = metadataSerializationHelper;
        // Builds the first producer and queue eagerly, so a factory failure surfaces from create
        // and close never finds a null producer.
        initActorRequestQueue();
    }

    private void initActorRequestQueue() {
        // On re-initialization the old producer is closed before its replacement is built. On the
        // first call the field is still null.
        if (bootstrapProducer != null) {
            bootstrapProducer.close();
        }
        // A fresh random UUID on each call gives every replacement producer an id different from
        // the one that failed.
        String producerId = MultiTenantKafkaTopology.multiTenantPrefix(
            "epex.bootstrap.producer." + UUID.randomUUID());
        bootstrapProducer = producerFactory.createTransactionalKafkaProducer(producerId);
        // The queue is derived from the new producer, so both fields always refer to the same
        // producer.
        actorRequestQueue = actorRequestQueueFunction.apply(bootstrapProducer);
        String message = "Initialized ActorRequestQueue";
        LOG.info(message);
        KafkaNonSensitiveLogger.nsInfoKafkaProducerEvent(KafkaProducerInfoEventType.ACTOR_REQUEST_QUEUE_INITIALIZED, bootstrapProducer);
    }

    /** Closes the bootstrap producer. */
    public void close() {
        bootstrapProducer.close();
    }

    public int request(List<ActorRequestEvaluable> actorRequestEvaluables) {
        // A null partition is passed to enqueueAndCommit unchanged.
        return request(actorRequestEvaluables, null);
    }

    public int request(List<ActorRequestEvaluable> actorRequestEvaluables, Integer partition) {
        long timestampBefore = System.currentTimeMillis();
        int size = actorRequestEvaluables.size();
        int enqueueAndCommit;

        // The lock covers history-event enqueueing, the batch enqueue and any rebuild in the catch
        // block, because all of them touch the shared producer and queue fields.
        synchronized (this) {
            try {
                // toList runs the mapping eagerly, so every history event for the batch is
                // enqueued before enqueueAndCommit is called. A failure in
                // trackProcessRequestedEvent ends the mapping and lands in the catch block below.
                List<com.torneno.core.data.Record> actorRequestRecords = actorRequestEvaluables.stream().map(are -> {
                    trackProcessRequestedEvent(are);
                    return are.toRecord();
                }).toList();

                KafkaNonSensitiveLogger.nsDebugKafkaBootstrapEnqueue(bootstrapProducer, size);
                enqueueAndCommit = actorRequestQueue.enqueueAndCommit(actorRequestRecords, partition);
            } catch (Exception e) {
                long diffMs = System.currentTimeMillis() - timestampBefore;
                // Only an InvalidProducerEpochException whose message mentions an old epoch counts
                // as the epoch case handled by the check below.
                boolean isEpochException = e instanceof InvalidProducerEpochException && e.getMessage().contains("old epoch");
                // For example, a TimeoutException on 500 records after 1200 ms is logged as
                // "TimeoutException on enqueue size 500 took 1200 ms."
                String message = e.getClass().getSimpleName() + " on enqueue size " + size + " took " + diffMs + " ms.";
                LOG.error(message);
                KafkaNonSensitiveLogger.nsErrorKafkaEnqueueAndCommitFailed(partition, size, diffMs, e);

                // Delegate responsibility to caller on enqueue exceptions.
                EPExPreconditions.checkArgument(!isEpochException, "Enqueue of size " + size + " failed. Try again with a smaller batch.", e);
                // Replaces the producer and queue before rethrowing the original exception, so the
                // next request starts on a new pair while the caller still sees the failure.
                initActorRequestQueue();
                throw e;
            }
        }

        return enqueueAndCommit;
    }

    private void trackProcessRequestedEvent(ActorRequestEvaluable actorRequestEvaluable) {
        try {
            Optional<ActorDefinition> optionalActorDefinition = actorRequestEvaluable.getActorDefinition();
            // Only a present, outer actor definition produces a history event; an empty definition
            // or a non-outer actor is skipped.
            if (optionalActorDefinition.isPresent() && optionalActorDefinition.get().isOuter()) {
                EPExHistoryEvent processRequestedHistoryEvent = EPExHistoryEvent.newBuilder()
                        .setHistoryEventAndBucketTimestamps()
                        .setOuterActorDefinitionUuid(actorRequestEvaluable.getActorDefinitionUuid())
                        .setProcessRuntimeUuid(actorRequestEvaluable.getRuntimeUuid())
                        .setIsProcessRequested(true)
                        .addEventType(EPExHistoryEventType.PROCESS_REQUESTED)
                        .build();

                // The record is keyed by the process runtime UUID, and the event types are also
                // serialized into an EVENT_TYPES header next to the serialized event body.
                bootstrapProducer.enqueueMetadataRecord(epexMetadataKafkaTopic.getTopicName(),
                        processRequestedHistoryEvent.processRuntimeUuid(),
                        metadataSerializationHelper.asSerializable(processRequestedHistoryEvent),
                        new Header[] {
                                new RecordHeader("EVENT_TYPES", EPExHistoryEventType.toByteArray(processRequestedHistoryEvent.eventTypes())) });
            }
        } catch (Exception e) {
            EPExTracingUtils.logAndAddToTrace(LOG,
                    "Could not record requested event for process " + ActorRequestEvaluableNonSensitiveLogger.toNonSensitiveString(actorRequestEvaluable), e);
            ProcessMetadataNonSensitiveLogger.nsErrorProcessMetadataSend(actorRequestEvaluable.getRuntimeUuid(), e);
            // The exception is rethrown after logging and tracing, so a failed history send aborts
            // the whole batch in request instead of being dropped.
            throw e;
        }
    }
}
