/*
 * Turns the collaborators gathered by the builder into complete actor request thread pools for a
 * pair of topics. The constructor validates and copies the builder's values once. It also fixes
 * four internal factories to concrete implementations that the builder cannot override. Each
 * create call builds a fresh SharedKafkaQueueImpl and one consumer attached to it, wraps that
 * consumer in a single poller runnable, and builds threadPoolSize worker runnables that all
 * receive the same queue. Each worker gets its own producers, metadata store, execution manager
 * and metrics manager, while the control signal manager, DB marker and transaction handler factory
 * are common to all workers.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.ActorResultProcessorFactoryBuilder;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandlerFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandler;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandlerFactory;
import com.torneno.expr.server.environment.epex.exec.TransactionalMetricManagerImpl;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManager;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManagerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorRequestQueueThreadPoolImpl;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.ConsumerRecordProcessorImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumer;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaPoller;
import com.torneno.expr.server.environment.epex.kafka.KafkaPollerRunnable;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaWorkerRunnable;
import com.torneno.expr.server.environment.epex.kafka.SharedKafkaQueueImpl;
import com.torneno.expr.server.environment.epex.kafka.WorkerThreadIdentifier;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStore;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStoreFactory;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricsManagerFactory;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Supplier;

public class ActorRequestQueueThreadPoolFactoryImpl implements ActorRequestQueueThreadPoolFactory{
    private final KafkaProducersFactory kafkaProducersFactory;
    private final EPExKafkaConsumerFactory consumerFactory;
    private final ActorProcessorFactory actorProcessorFactory;
    private final ActorDbMarker actorDbMarker;
    private final PreparedActorExceptionHandlerFactory preparedActorExceptionHandlerFactory;
    private final PreparedActorHistoryEventHandlerFactory preparedActorHistoryEventHandlerFactory;
    private final ActorTransactionHandlerFactory actorTransactionHandler;
    private final ActorExecutionManagerFactory actorExecutionManagerFactory;
    private final ActorResultProcessorFactoryBuilder actorResultProcessorFactoryBuilder;
    private final ProcessMetadataStoreFactory processMetadataStoreFactory;
    private final TransactionalMetricsManagerFactory transactionalMetricsManagerFactory;
    private final WorkerRunnableFactory workerRunnableFactory;
    private final PollerRunnableFactory pollerRunnableFactory;
    private final ConsumerRecordProcessorFactory consumerRecordProcessorFactory;
    private final ControlSignalManager controlSignalManager;

    private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
    private final ActorRequestEvaluableContinuationFactory continuationFactory;
    private final int threadPoolSize;


    /**
     * Fails fast when a builder is misconfigured, so create() never meets a missing collaborator
     * other than the evaluable factory supplier.
     */
    public ActorRequestQueueThreadPoolFactoryImpl(ActorRequestQueueThreadPoolFactoryBuilder builder) {
        Objects.requireNonNull(builder);
        // The size check is evaluated before the null checks, so a builder with pool size 0 is
        // reported for the size even if collaborators are also missing.
        EPExPreconditions.checkArgument(builder.getThreadPoolSize() > 0, "Invalid thread pool size: %s", builder.getThreadPoolSize());
        this.consumerFactory = Objects.requireNonNull(builder.getConsumerFactory());
        this.kafkaProducersFactory = Objects.requireNonNull(builder.getKafkaProducersFactory());
        this.actorProcessorFactory = Objects.requireNonNull(builder.getActorProcessorFactory());
        this.controlSignalManager = Objects.requireNonNull(builder.getControlSignalManager());
        this.actorDbMarker = Objects.requireNonNull(builder.getActorDbMarker());
        this.preparedActorExceptionHandlerFactory = Objects.requireNonNull(builder.getPreparedActorExceptionHandlerFactory());
        this.preparedActorHistoryEventHandlerFactory = Objects.requireNonNull(builder.getPreparedActorHistoryEventHandlerFactory());
        this.actorResultProcessorFactoryBuilder = Objects.requireNonNull(builder.getActorResultProcessorFactoryBuilder());
        this.actorExecutionManagerFactory = Objects.requireNonNull(builder.getActorExecutionManagerFactory());
        this.actorTransactionHandler = Objects.requireNonNull(builder.getActorTransactionHandler());
        this.processMetadataStoreFactory = Objects.requireNonNull(builder.getProcessMetadataStoreFactory());
        this.threadPoolSize = builder.getThreadPoolSize();
        // KafkaWorkerRunnable::new receives, in order: producers, record processor, transaction
        // handler, execution manager, shared queue and worker identifier.
        this.workerRunnableFactory = KafkaWorkerRunnable::new;
        // Each call yields a fresh KafkaPoller around the given consumer and queue, wrapped in a
        // KafkaPollerRunnable.
        this.pollerRunnableFactory = (consumer, workerThreadQueue) -> new KafkaPollerRunnable(new KafkaPoller(consumer, workerThreadQueue));
        this.transactionalMetricsManagerFactory = TransactionalMetricManagerImpl::new;
        // ConsumerRecordProcessorImpl::create receives the seven per-worker arguments assembled in
        // create().
        this.consumerRecordProcessorFactory = ConsumerRecordProcessorImpl::create;

        // Unlike the continuation factory on the next line, this is not null-checked. A null
        // supplier reaches every worker's result processor factory builder as it is.
        this.actorRequestEvaluableFactorySupplier = builder.getActorRequestEvaluableFactory();
        this.continuationFactory = Objects.requireNonNull(builder.getContinuationFactory());
    }

    /**
     * Each call creates a new queue, consumer and set of workers, and adds one more listener to
     * the control signal manager. Calling it twice on one factory therefore leaves two pools
     * registered with that manager. For example, with threadPoolSize 3 the pool receives three
     * worker runnables with identifiers 0, 1 and 2, plus one poller runnable.
     */
    public ActorRequestQueueThreadPool create(String mainTopicName, String sideEffectLogTopicName) {

        // The queue is given identifiers for all threadPoolSize workers when it is constructed,
        // before any worker runnable exists. The loop below separately creates
        // WorkerThreadIdentifier(i) for i from 0 to threadPoolSize - 1.
        Collection<WorkerThreadIdentifier> workerThreadIdentifiers = WorkerThreadIdentifier
            .getRangeOfWorkerThreadIdentifiers(threadPoolSize);
        // Only the max poll records value is used from this configuration, and it is passed to the
        // shared queue.
        EPExConfiguration epexConfiguration = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
        SharedKafkaQueueImpl sharedKafkaQueue = new SharedKafkaQueueImpl(mainTopicName, sideEffectLogTopicName, workerThreadIdentifiers, epexConfiguration.getMaxPollRecords());
        // The consumer is created with the shared queue. The same queue instance is later handed
        // to the poller and to every worker, which ties them together.
        EPExKafkaConsumer consumer = consumerFactory.create(mainTopicName, sideEffectLogTopicName, sharedKafkaQueue);


        // one worker runnable per thread, each with its own producers, metadata store and execution manager
        Collection<ActorRequestQueueRunnable> workerRunnables = new ArrayList<>(threadPoolSize);
        for (int i = 0; i < threadPoolSize; i++) {
            // This worker's record processor, transaction handler and runnable all receive this
            // same execution manager instance.
            ActorExecutionManager inMemoryManager = actorExecutionManagerFactory.create();
            // The method reference lets the producers fetch consumer group metadata from the
            // shared queue each time they call it, rather than receiving a value captured now.
            KafkaProducers kafkaProducers = kafkaProducersFactory.create(mainTopicName, sideEffectLogTopicName, sharedKafkaQueue::getConsumerGroupMetadata);
            // The metadata store is built on this worker's producers. The history event handler is
            // built on that store, so both belong to this worker.
            ProcessMetadataStore processMetadataStore = processMetadataStoreFactory.create(kafkaProducers);
            PreparedActorHistoryEventHandler historyEventHandler = preparedActorHistoryEventHandlerFactory.create(processMetadataStore);
            // This worker's record processor and transaction handler are given this same metrics
            // manager.
            TransactionalMetricManager transactionalMetricManager = transactionalMetricsManagerFactory.create();
            // On every pass the same builder field receives this worker's store and history
            // handler, plus the evaluable factories common to all workers. build() is called in
            // the same chain, so each worker's result processor factory is made from its own
            // values before the next pass sets new ones.
            ActorResultProcessorFactory processorFactory = actorResultProcessorFactoryBuilder.setProcessMetadataStore(
                    processMetadataStore).setPreparedActorHistoryEventHandler(historyEventHandler)
                    .setActorRequestEvaluableFactorySupplier(actorRequestEvaluableFactorySupplier)
                    .setActorRequestEvaluableContinuationFactory(continuationFactory).build();
            // The exception handler is built from the same history handler given to the result
            // processor factory. The transaction handler is built from the same producers,
            // execution manager and metrics manager passed to the record processor.
            ActorRequestQueueRunnable runnable = workerRunnableFactory
                .create(kafkaProducers, consumerRecordProcessorFactory
                    .create(actorProcessorFactory.create(), inMemoryManager, actorDbMarker, processorFactory,
                        preparedActorExceptionHandlerFactory.create(historyEventHandler), controlSignalManager, transactionalMetricManager), actorTransactionHandler
                    .create(kafkaProducers, inMemoryManager, transactionalMetricManager), inMemoryManager, sharedKafkaQueue, new WorkerThreadIdentifier(i));
            workerRunnables.add(runnable);
        }
        // Exactly one poller runnable is created per pool, whatever the pool size, and it shares
        // the queue with every worker.
        ActorRequestQueueRunnable kafkaPollerRunnable = pollerRunnableFactory.create(consumer, sharedKafkaQueue);
        ActorRequestQueueThreadPoolImpl threadPool = new ActorRequestQueueThreadPoolImpl(workerRunnables,
            kafkaPollerRunnable, controlSignalManager);
        // The listener is added only after the pool exists, through a method reference bound to
        // this pool instance.
        controlSignalManager.addListener(threadPool::handleControlSignals);
        return threadPool;
    }
}
