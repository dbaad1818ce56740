/*
 * Collects the collaborators needed to build actor request thread pool factories through chained
 * setters, then passes itself to ActorRequestQueueThreadPoolFactoryImpl in build(). The builder
 * only stores values and does no validation; the factory constructor does all the checking. That
 * constructor copies each value into final fields, so setter calls made after build() do not
 * change a factory that already exists. Fields are plain mutable references that are never reset,
 * so one builder can produce several factories that share the same collaborator instances.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.ActorResultProcessorFactoryBuilder;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandlerFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManagerFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactory;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStoreFactory;

import java.util.function.Supplier;

/**
 * Every field starts as null or zero. build() throws NullPointerException if any collaborator
 * other than the evaluable factory supplier is still null. The constructor's argument check also
 * rejects a pool size that is not above zero.
 */
public class ActorRequestQueueThreadPoolFactoryBuilder {

    private KafkaProducersFactory kafkaProducersFactory;
    private EPExKafkaConsumerFactory consumerFactory;
    private ActorProcessorFactory actorProcessorFactory;
    private ActorDbMarker actorDbMarker;
    private PreparedActorExceptionHandlerFactory preparedActorExceptionHandlerFactory;
    private ActorExecutionManagerFactory actorExecutionManagerFactory;
    private ActorResultProcessorFactoryBuilder actorResultProcessorFactoryBuilder;
    private PreparedActorHistoryEventHandlerFactory preparedActorHistoryEventHandlerFactory;
    private ActorTransactionHandlerFactory actorTransactionHandler;
    private ProcessMetadataStoreFactory processMetadataStoreFactory;
    private ControlSignalManager controlSignalManager;
    /**
     * Stays at the default 0 unless it is set. The factory uses it both as the number of worker
     * runnables and as the size of the worker identifier range.
     */
    private int threadPoolSize;

    /**
     * The factory constructor null-checks every collaborator except this one. It is passed on
     * unchanged, as a supplier rather than an instance, to each worker's result processor factory
     * builder.
     */
    private Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
    private ActorRequestEvaluableContinuationFactory continuationFactory;

    /**
     * Like every setter here, this stores the reference without checking it and returns this so
     * calls can be chained. A null is caught only when build() runs.
     */
    public ActorRequestQueueThreadPoolFactoryBuilder setActorExecutionManagerFactory(
        ActorExecutionManagerFactory actorExecutionManagerFactory) {
        this.actorExecutionManagerFactory = actorExecutionManagerFactory;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setControlSignalManager(ControlSignalManager controlSignalManager) {
        this.controlSignalManager = controlSignalManager;
        return this;
    }

    /**
     * The built factory hands this same manager to the pool and to every worker's record
     * processor. It also registers each pool it creates as a listener on this manager.
     */
    public ControlSignalManager getControlSignalManager() {
        return this.controlSignalManager;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setKafkaProducersFactory(
        KafkaProducersFactory kafkaProducersFactory) {
        this.kafkaProducersFactory = kafkaProducersFactory;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setConsumerFactory(
        EPExKafkaConsumerFactory consumerFactory) {
        this.consumerFactory = consumerFactory;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setActorProcessorFactory(
        ActorProcessorFactory actorProcessorFactory) {
        this.actorProcessorFactory = actorProcessorFactory;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setActorDbMarker(
        ActorDbMarker actorDbMarker) {
        this.actorDbMarker = actorDbMarker;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setPreparedActorExceptionHandlerFactory(
        PreparedActorExceptionHandlerFactory preparedActorExceptionHandlerFactory) {
        this.preparedActorExceptionHandlerFactory = preparedActorExceptionHandlerFactory;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setProcessMetadataStoreFactory(
        ProcessMetadataStoreFactory processMetadataStoreFactory) {
        this.processMetadataStoreFactory = processMetadataStoreFactory;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setActorResultProcessorFactoryBuilder(
        ActorResultProcessorFactoryBuilder actorResultProcessorFactoryBuilder) {
        this.actorResultProcessorFactoryBuilder = actorResultProcessorFactoryBuilder;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setActorTransactionHandler(
        ActorTransactionHandlerFactory actorTransactionHandler) {
        this.actorTransactionHandler = actorTransactionHandler;
        return this;
    }

    /**
     * There is no range check here. Zero or negative values are stored and are rejected only when
     * build() constructs the factory.
     */
    public ActorRequestQueueThreadPoolFactoryBuilder setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
        return this;
    }

    public ActorRequestQueueThreadPoolFactoryBuilder setPreparedActorHistoryEventHandlerFactory(
        PreparedActorHistoryEventHandlerFactory preparedActorHistoryEventHandlerFactory) {
        this.preparedActorHistoryEventHandlerFactory = preparedActorHistoryEventHandlerFactory;
        return this;
    }

    /**
     * This value is optional. build() accepts a null supplier, which is not true of the other
     * collaborators.
     */
    public ActorRequestQueueThreadPoolFactoryBuilder setActorRequestEvaluableFactorySupplier(
        Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
        this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
        return this;
    }

    /**
     * This is stored as continuationFactory and read back through getContinuationFactory. The
     * factory constructor requires it to be non-null.
     */
    public ActorRequestQueueThreadPoolFactoryBuilder setActorRequestEvaluableContinuationFactory(
        ActorRequestEvaluableContinuationFactory continuationFactory) {
        this.continuationFactory = continuationFactory;
        return this;
    }

    public KafkaProducersFactory getKafkaProducersFactory() {
        return kafkaProducersFactory;
    }

    public EPExKafkaConsumerFactory getConsumerFactory() {
        return consumerFactory;
    }

    public ActorProcessorFactory getActorProcessorFactory() {
        return actorProcessorFactory;
    }

    public ActorDbMarker getActorDbMarker() {
        return actorDbMarker;
    }

    public PreparedActorExceptionHandlerFactory getPreparedActorExceptionHandlerFactory() {
        return preparedActorExceptionHandlerFactory;
    }

    public PreparedActorHistoryEventHandlerFactory getPreparedActorHistoryEventHandlerFactory() {
        return preparedActorHistoryEventHandlerFactory;
    }

    public ProcessMetadataStoreFactory getProcessMetadataStoreFactory() {
        return processMetadataStoreFactory;
    }

    public ActorResultProcessorFactoryBuilder getActorResultProcessorFactoryBuilder() {
        return actorResultProcessorFactoryBuilder;
    }

    public ActorTransactionHandlerFactory getActorTransactionHandler() {
        return actorTransactionHandler;
    }

    public ActorExecutionManagerFactory getActorExecutionManagerFactory() {
        return actorExecutionManagerFactory;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    /**
     * Passes the builder itself, not a snapshot. The constructor reads each getter during this
     * call, so the new factory holds the values present at that moment.
     */
    public ActorRequestQueueThreadPoolFactory build() {
        return new ActorRequestQueueThreadPoolFactoryImpl(this);
    }

    /**
     * Returns the supplier stored by setActorRequestEvaluableFactorySupplier, which may be null.
     */
    public Supplier<ActorRequestEvaluableFactory> getActorRequestEvaluableFactory() {
        return this.actorRequestEvaluableFactorySupplier;
    }

    public ActorRequestEvaluableContinuationFactory getContinuationFactory() {
        return this.continuationFactory;
    }
}
