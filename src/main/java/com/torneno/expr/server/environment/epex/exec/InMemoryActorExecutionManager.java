/*
 * Keeps per-partition in-memory work for actor execution. Each assigned partition owns an
 * InMemoryActorRequestQueue split into typed sub-queues, plus a map of DriverAccess objects keyed
 * by root runtime uuid. assignPartition must run first: the enqueue, dequeue and getDriverAccess
 * calls fail a state precondition for a partition that is not assigned. enqueueOutgoingFlows
 * routes an actor's outgoing flows to the IN_MEMORY, ASYNC_EPEX_SUBS, SIDE_EFFECTS or
 * SIDE_EFFECT_CONTINUATIONS queue. pollPartitions serves IN_MEMORY, the dequeue methods hand the
 * other queues back to the caller, and enqueueWrittenSideEffects puts written side effects back
 * onto IN_MEMORY. A stopwatch and an atomic flag tell the executor when to yield or stop.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManager;
import com.torneno.expr.server.environment.epex.kafka.InMemoryQueuePendingActorRequest;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;
import com.torneno.expr.server.environment.epex.services.InMemoryActorRequestQueue;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class InMemoryActorExecutionManager implements ActorExecutionManager {

    private static final Logger LOG = Logger.getLogger(InMemoryActorExecutionManager.class);
    /**
     * Maps partition to (root runtime uuid to DriverAccess). It is protected, so subclasses can
     * reach it.
     */
    protected final Map<Integer, Map<String, DriverAccess>> driverAccessMap;
    /**
     * Maps partition to queue. Its key set is what getPartitions returns and what pollPartitions
     * iterates.
     */
    private final Map<Integer, InMemoryActorRequestQueue> inMemoryActorRequestQueueMap;
    private final DriverAccessFactory driverAccessFactory;
    private final InMemoryActorRequestQueueFactory inMemoryQueueFactory;
    private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
    private static final String PARTITION_ASSIGNMENT_ERROR = "Expected %s assignment for partition %s";
    private static final String DRIVER_ACCESS = "DRIVER ACCESS";
    private static final String IN_MEMORY_QUEUE = "IN MEMORY QUEUE";
    /**
     * Replaced by resetYieldTimer. shouldYieldExecution compares its elapsed milliseconds against
     * the configured yield time.
     */
    private Stopwatch yieldTimer;
    /**
     * Set by initiateShutdown and cleared by initiateResume.
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);

    public InMemoryActorExecutionManager(
            DriverAccessFactory driverAccessFactory,
            InMemoryActorRequestQueueFactory inMemoryQueueFactory,
            Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier
    ) {
        this.driverAccessFactory = Objects.requireNonNull(driverAccessFactory);
        this.inMemoryQueueFactory = Objects.requireNonNull(inMemoryQueueFactory);
        // The supplier is called once for each request converted in toInMemoryPendingActorRequest.
        this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
        driverAccessMap = new HashMap<>();
        inMemoryActorRequestQueueMap = new HashMap<>();
        yieldTimer = new Stopwatch();
    }

    @Override
    public PendingActorRequest pollPartitions() {
        // Returns the first pending request found across all partition queues
        for (InMemoryActorRequestQueue inMemoryQueue : inMemoryActorRequestQueueMap.values()) {
            // poll reads only the IN_MEMORY sub-queue. HashMap iteration order is unspecified, so
            // which partition is served first is not fixed.
            PendingActorRequest pendingActorRequest = inMemoryQueue.poll();
            if (pendingActorRequest != null) {
                return pendingActorRequest;
            }
        }

        return null;
    }

    @Override
    public List<PendingActorRequest> dequeuePendingSideEffects(int partition) throws IllegalStateException {
        EPExPreconditions.checkState(inMemoryActorRequestQueueMap.containsKey(partition), PARTITION_ASSIGNMENT_ERROR, IN_MEMORY_QUEUE, partition);
        // remove hands over the whole SIDE_EFFECTS sub-queue, leaving it empty.
        List<PendingActorRequest> sideEffects =
                inMemoryActorRequestQueueMap.get(partition).remove(InMemoryQueueType.SIDE_EFFECTS);
        // Continuations are returned only when no side effects were pending, so a single call
        // never mixes the two kinds.
        if (sideEffects.isEmpty()) {
            // Sync side effects may get enqueued on the side effect continuation queue in the handleSideEffects step.
            return inMemoryActorRequestQueueMap.get(partition).remove(InMemoryQueueType.SIDE_EFFECT_CONTINUATIONS);
        }
        return sideEffects;
    }

    @Override
    public List<PendingActorRequest> dequeuePendingAsyncRequests(int partition) throws IllegalStateException {
        EPExPreconditions.checkState(inMemoryActorRequestQueueMap.containsKey(partition), PARTITION_ASSIGNMENT_ERROR, IN_MEMORY_QUEUE, partition);
        // Takes all async subprocess requests queued by enqueueInMemory for this partition.
        return inMemoryActorRequestQueueMap.get(partition).remove(InMemoryQueueType.ASYNC_EPEX_SUBS);
    }

    @Override
    public List<PendingActorRequest> dequeuePendingActorRequestsForYield(int partition) throws IllegalStateException {
        EPExPreconditions.checkState(inMemoryActorRequestQueueMap.containsKey(partition), PARTITION_ASSIGNMENT_ERROR, IN_MEMORY_QUEUE, partition);
        InMemoryActorRequestQueue queue = inMemoryActorRequestQueueMap.get(partition);
        // The result is ordered IN_MEMORY, then SIDE_EFFECTS, then SIDE_EFFECT_CONTINUATIONS, and
        // ASYNC_EPEX_SUBS is left in place. The ArrayList wrapper keeps the list mutable even when
        // remove returns an immutable empty list.
        List<PendingActorRequest> yieldedFlows = new ArrayList<>(queue.remove(InMemoryQueueType.IN_MEMORY));
        yieldedFlows.addAll(queue.remove(InMemoryQueueType.SIDE_EFFECTS));
        yieldedFlows.addAll(queue.remove(InMemoryQueueType.SIDE_EFFECT_CONTINUATIONS));
        return yieldedFlows;
    }

    @Override
    public DriverAccess getDriverAccess(int partition, String rootRuntimeUuid) throws IllegalStateException {
        EPExPreconditions.checkState(driverAccessMap.containsKey(partition), PARTITION_ASSIGNMENT_ERROR, DRIVER_ACCESS, partition);
        // A DriverAccess is created lazily per root runtime uuid with create(false, true). Later
        // calls with the same uuid reuse it until clearActorScope, clearPartition or
        // removePartition drops it.
        return driverAccessMap.get(partition).computeIfAbsent(rootRuntimeUuid, p -> driverAccessFactory.create(false, true));
    }

    @Override
    public Set<String> getScopesOnPartition(int partition) {
        if (!driverAccessMap.containsKey(partition)){
            return Collections.emptySet();
        }
        // Returns a snapshot copy, so later scope changes do not show up in it and callers cannot
        // alter the map through it.
        return Set.copyOf(driverAccessMap.get(partition).keySet());
    }

    @Override
    public void assignPartition(int partition) {
        // computeIfAbsent makes assignment idempotent: reassigning a partition keeps its existing
        // queue and driver accesses.
        inMemoryActorRequestQueueMap.computeIfAbsent(partition, p -> inMemoryQueueFactory.create());
        driverAccessMap.computeIfAbsent(partition, p -> new HashMap<>());
    }

    @Override
    public void removePartition(int partition) {
        // Empties and then drops the partition's resources. After this, the checkState calls for
        // this partition fail until it is reassigned.
        handlePartitionResources(inMemoryActorRequestQueueMap::remove, driverAccessMap::remove, partition);
    }

    public void clearPartition(int partition) {
        // Same cleanup as removePartition, but the partition stays assigned with an empty queue
        // and an empty driver-access map.
        handlePartitionResources(inMemoryActorRequestQueueMap::get, driverAccessMap::get, partition);
    }

    private void handlePartitionResources(
            IntFunction<InMemoryActorRequestQueue> queueFunction,
            IntFunction<Map<String, DriverAccess>> cacheFunction, int partition
    ) {
        // queueFunction either removes or only looks up the queue. It yields null for an
        // unassigned partition, so both callers do nothing for unknown partitions.
        InMemoryActorRequestQueue queue = queueFunction.apply(partition);
        if (queue != null) {
            queue.clear();
        }

        Map<String, DriverAccess> driverAccesses = cacheFunction.apply(partition);
        if (driverAccesses != null) {
            // Every cache is invalidated before the map is emptied, because the DriverAccess
            // objects become unreachable from here afterwards.
            driverAccesses.values().forEach(DriverAccess::invalidateCache);
            driverAccesses.clear();
        }
    }

    public Collection<Integer> getPartitions() {
        // Returns a live key-set view rather than a copy, so it reflects later assignments and
        // removals.
        return inMemoryActorRequestQueueMap.keySet();
    }

    @Override
    public boolean hasActorsToProcess() {
        // Only the IN_MEMORY sub-queues count. Pending side effects or async requests alone return
        // false.
        return hasActorsOnQueue(InMemoryQueueType.IN_MEMORY);
    }

    @Override
    public void clearActorScope(int partition, String scope) {
        if (!driverAccessMap.containsKey(partition)) {
            return;
        }
        Map<String, DriverAccess> partitionDriverAccessMap = driverAccessMap.get(partition);
        // Removing the scope means the next getDriverAccess call for it creates a new
        // DriverAccess.
        DriverAccess driverAccess = partitionDriverAccessMap.remove(scope);
        if (driverAccess == null) {
            return;
        }
        driverAccess.invalidateCache();
    }

    private boolean hasActorsOnQueue(InMemoryQueueType... queueType) {
        for (InMemoryActorRequestQueue inMemoryQueue : inMemoryActorRequestQueueMap.values()) {
            for (InMemoryQueueType type : queueType) {
                // In the shown queue implementation, getQueueSize also creates an empty sub-queue
                // if none exists.
                if (inMemoryQueue.getQueueSize(type) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void enqueueWrittenSideEffects(int partition, List<PendingActorRequest> pendingActorRequests) throws IllegalStateException {
        EPExPreconditions.checkState(inMemoryActorRequestQueueMap.containsKey(partition), PARTITION_ASSIGNMENT_ERROR, IN_MEMORY_QUEUE, partition);
        InMemoryActorRequestQueue inMemoryQueue = inMemoryActorRequestQueueMap.get(partition);
        // allMatch is true for an empty list, so an empty list takes the first branch.
        if (pendingActorRequests
                .stream()
                .map(PendingActorRequest::getActorRequestEvaluable)
                .allMatch(ActorRequestEvaluable::hasSideEffects)
        ) {
            // When every written request has side effects, SIDE_EFFECTS must be empty. Otherwise
            // SIDE_EFFECT_CONTINUATIONS must be empty. Either way the requests then go to
            // IN_MEMORY, where pollPartitions picks them up.
            EPExPreconditions.checkState(
                    inMemoryQueue.getQueueSize(InMemoryQueueType.SIDE_EFFECTS) == 0,
                    "Expected for non side effects to currently be enqueued but queue was non-empty"
            );
        } else {
            EPExPreconditions.checkState(
                    inMemoryQueue.getQueueSize(InMemoryQueueType.SIDE_EFFECT_CONTINUATIONS) == 0,
                    "Expected for no side effect continuations to currently be enqueued but queue was non-empty"
            );
        }
        pendingActorRequests.forEach(request -> inMemoryQueue.enqueueTo(request, InMemoryQueueType.IN_MEMORY));
    }

    public void enqueueOutgoingFlows(
            ActorRequestEvaluable actorRequestEvaluable,
            List<ActorRequestEvaluable> outgoingFlows
    ) throws IllegalStateException {
        if (LOG.isDebugEnabled()) {
            for (ActorRequestEvaluable outgoingFlow : outgoingFlows) {
                LOG.debug("Enqueueing outgoing flow: " + outgoingFlow.getActorDefinitionUuid());
            }
        }
        // The source actor's partition selects the queue that every outgoing flow goes to.
        int partition = actorRequestEvaluable
                .getPartition()
                .orElseThrow(() -> new IllegalStateException("Expected non-null partition for actor " + actorRequestEvaluable));

        EPExPreconditions.checkState(inMemoryActorRequestQueueMap.containsKey(partition), PARTITION_ASSIGNMENT_ERROR, IN_MEMORY_QUEUE, partition);
        InMemoryActorRequestQueue inMemoryQueue = inMemoryActorRequestQueueMap.get(partition);
        boolean generatesSideEffects = outgoingFlows.stream().anyMatch(ActorRequestEvaluable::hasSideEffects);
        // An actor with side effects may not produce flows that have side effects. Such a call
        // fails here before anything is enqueued.
        EPExPreconditions.checkState(
                !generatesSideEffects || !actorRequestEvaluable.hasSideEffects(),
                "Actor request with side effects produced outgoing flows with side effects %s",
                actorRequestEvaluable
        );
        // Example: a source without side effects whose single outgoing flow has side effects goes
        // to handleSideEffects. The same case with a single flow that is a system process goes to
        // enqueueInMemory instead.
        if ((actorRequestEvaluable.hasSideEffects() || generatesSideEffects) && !isOutgoingProcessDomain(outgoingFlows)) {
            // side effects are not enqueued directly on the in-memory queue
            handleSideEffects(inMemoryQueue, actorRequestEvaluable, outgoingFlows);
        } else {
            Map<String, String> tracingSpanContext = actorRequestEvaluable.getTracingSpanContext();
            enqueueInMemory(outgoingFlows, inMemoryQueue, tracingSpanContext);
        }
    }

    private boolean isOutgoingProcessDomain(List<ActorRequestEvaluable> outgoingFlows) {
        // a single system process flow is enqueued in memory
        boolean isSingleDomainProcess = outgoingFlows.size() == 1 && outgoingFlows.get(0).isSystemProcess();
        if (isSingleDomainProcess) {
            return true;
        }
        // An empty list returns false. A system process among two or more flows throws rather than
        // choosing a route.
        boolean systemFoundInMultiFlowList = outgoingFlows.size() > 1 && outgoingFlows.stream().anyMatch(ActorRequestEvaluable::isSystemProcess);
        if (systemFoundInMultiFlowList) {
            throw new AutoscaledProcessIllegalStateRuntimeException("System Process found within a list of multiple outgoing domains.");
        }
        return false;
    }

    private void enqueueInMemory(
            List<ActorRequestEvaluable> outgoingFlows,
            InMemoryActorRequestQueue inMemoryQueue,
            Map<String, String> tracingSpanContext
    ) {
        for (ActorRequestEvaluable actorRequest : outgoingFlows) {
            // Asynchronous flows go to ASYNC_EPEX_SUBS and synchronous ones to IN_MEMORY.
            if (actorRequest.isAsynchronous()) {
                // async requests go to their own queue, each with a new tracing span
                try (
                        CloseableSpan span = TracingHelper.createCloseableSpanWithoutParent("initiateAutoscaleProcess")
                ) {
                    // The headers carry the context of a new parentless span injected by
                    // TracingHelper, so the async request is not traced under the source actor's
                    // span.
                    Map<String, String> asyncSpanHeaders = new HashMap<>();
                    TracingHelper.injectTextMap(asyncSpanHeaders);
                    inMemoryQueue.enqueueTo(
                                    toInMemoryPendingActorRequest(actorRequest, asyncSpanHeaders),
                                    InMemoryQueueType.ASYNC_EPEX_SUBS
                            );
                    // Tags are set after enqueueing, while the span is still open inside the try
                    // block.
                    TracingHelper.setTag(AllowedStringTags.processRuntimeUuid, actorRequest.getRuntimeUuid());
                    TracingHelper.setTag(AllowedStringTags.processModelUuid, actorRequest.getActorDefinitionUuid());
                    EPExTracingUtils.setTracingTags(actorRequest);
                }
            } else {
                // Synchronous flows keep the source actor's span context.
                inMemoryQueue.enqueueTo(
                        toInMemoryPendingActorRequest(actorRequest, tracingSpanContext), InMemoryQueueType.IN_MEMORY
                );
            }
        }
    }

    private void handleSideEffects(
            InMemoryActorRequestQueue inMemoryQueue,
            ActorRequestEvaluable actorRequestEvaluable,
            List<ActorRequestEvaluable> outgoingFlows
    ) {
        Objects.requireNonNull(actorRequestEvaluable);
        // hasAsyncSideEffects also asserts that an async K subprocess is the only outgoing flow.
        boolean isAsync = hasAsyncSideEffects(outgoingFlows);
        Map<String, String> tracingSpanContext = actorRequestEvaluable.getTracingSpanContext();
        // With exactly one async K flow, that flow lands in one queue, chosen by its
        // hasSideEffects: SIDE_EFFECT_CONTINUATIONS here if false, SIDE_EFFECTS below if true.
        if (isAsync) {
            filterNoSideEffectFlows(outgoingFlows)
                    .stream()
                    .map(actorRequest -> toInMemoryPendingActorRequest(actorRequest, tracingSpanContext))
                    .forEach(request -> inMemoryQueue.enqueueTo(request, InMemoryQueueType.SIDE_EFFECT_CONTINUATIONS));
        }

        // In the sync case, hasSyncSideEffects has already required exactly one flow, which has
        // side effects, and that flow goes to SIDE_EFFECTS.
        if (isAsync || hasSyncSideEffects(outgoingFlows)) {
            filterSideEffectFlows(outgoingFlows)
                    .stream()
                    .map(actorRequest -> toInMemoryPendingActorRequest(actorRequest, tracingSpanContext))
                    .forEach(request -> inMemoryQueue.enqueueTo(request, InMemoryQueueType.SIDE_EFFECTS));
        } else {
            // the continuation of an actor with side effects goes to the side effect continuation queue
            String id = idOf(actorRequestEvaluable);
            // This branch is reached only when the source has side effects, because any outgoing
            // flow with side effects makes hasSyncSideEffects return true or throw.
            if (actorRequestEvaluable.hasSideEffects()) {
                // Example: zero flows enqueue nothing, one flow goes to SIDE_EFFECT_CONTINUATIONS,
                // and two flows fail this check.
                EPExPreconditions.checkState(outgoingFlows.size() <= 1, "Side effects %s should have at most one continuation flow.", id);
                outgoingFlows
                        .stream()
                        .map(actorRequest ->
                                toInMemoryPendingActorRequest(actorRequest, actorRequestEvaluable.getTracingSpanContext())
                        )
                        .forEach(request ->
                                inMemoryQueue.enqueueTo(request, InMemoryQueueType.SIDE_EFFECT_CONTINUATIONS)
                        );
            }
        }
    }

    /**
     * Whether the outgoing flows consist of exactly one asynchronous K subprocess, which is handled as a side effect.
     * @param outgoingFlows outgoing flows
     */
    private static boolean hasAsyncSideEffects(List<ActorRequestEvaluable> outgoingFlows) {
        if (outgoingFlows.isEmpty()) {
            return false;
        }

        List<ActorRequestEvaluable> asyncKSub = outgoingFlows.stream()
                .filter(InMemoryActorExecutionManager::isAsyncKProcess)
                .toList();

        if (asyncKSub.isEmpty()) {
            return false;
        }

        long numOtherFlows = outgoingFlows.stream()
                .filter(Predicate.not(InMemoryActorExecutionManager::isAsyncKProcess))
                .count();

        // Example: [async K] returns true, [async K, sync flow] fails this check, and an empty
        // list or one with no async K returns false earlier.
        EPExPreconditions.checkState(
                (asyncKSub.size() == 1 && numOtherFlows == 0),
                "Async K subprocesses should have 0 reference to the parent process"
        );

        return true;
    }

    private static boolean isAsyncKProcess(ActorRequestEvaluable actorRequestEvaluable) {
        // An async K process is asynchronous and carries a K process model id.
        return actorRequestEvaluable.isAsynchronous() && actorRequestEvaluable.getKProcessModelId().isPresent();
    }

    private static boolean hasSyncSideEffects(List<ActorRequestEvaluable> outgoingFlows) {
        if (outgoingFlows.isEmpty()) {
            return false;
        }
        List<ActorRequestEvaluable> outgoingSideEffectFlows = filterSideEffectFlows(outgoingFlows);
        if (outgoingSideEffectFlows.isEmpty()) {
            return false;
        }

        // Example: [side-effect flow] returns true, while [side-effect flow, other flow] fails
        // this check.
        EPExPreconditions.checkState(
                (outgoingSideEffectFlows.size() == 1 && outgoingFlows.size() == 1),
                "Expected one and only one outgoing flow for actor with side effect"
        );

        return true;
    }

    private static List<ActorRequestEvaluable> filterSideEffectFlows(List<ActorRequestEvaluable> outgoingFlows) {
        return outgoingFlows.stream().filter(ActorRequestEvaluable::hasSideEffects).toList();
    }

    private static List<ActorRequestEvaluable> filterNoSideEffectFlows(List<ActorRequestEvaluable> outgoingFlows) {
        return outgoingFlows.stream().filter(Predicate.not(ActorRequestEvaluable::hasSideEffects)).toList();
    }

    private static String idOf(ActorRequestEvaluable actorRequestEvaluable) {
        // String.valueOf turns a null identifier into "null"; the result is used only in the
        // precondition message.
        return String.valueOf(actorRequestEvaluable.getTransactionalIdentifier());
    }

    private PendingActorRequest toInMemoryPendingActorRequest(
            ActorRequestEvaluable actorRequest,
            Map<String, String> tracingSpanContext
    ) {
        // Builds a new evaluable from the source's fields, with the enqueue timestamp set to the
        // current time. Partition and pmid become null when absent.
        return new InMemoryQueuePendingActorRequest(actorRequestEvaluableFactorySupplier.get()
                .setExternal(actorRequest.isExternal())
                .setPartition(actorRequest.getPartition().orElse(null))
                .setAsynchronous(actorRequest.isAsynchronous())
                .setEnqueueTimeStamp(System.currentTimeMillis())
                .setPmid(actorRequest.getKProcessModelId().orElse(null))
                .setRootRuntimeUuid(actorRequest.getRootRuntimeUuid())
                .setInvokerUuid(actorRequest.getIncoming())
                .setIncomingParentRuntimeUuid(actorRequest.getIncomingParentRuntimeUuid())
                .setTracingSpanContext(tracingSpanContext)
                .buildWithUserUuid(actorRequest.toRecord()));
    }

    @Override
    public void resetYieldTimer() {
        yieldTimer = new Stopwatch();
    }

    @Override
    public boolean isShutdown() {
        return isShutdown.get();
    }

    @Override
    public void initiateResume() {
        isShutdown.set(false);
    }

    @Override
    public void initiateShutdown() {
        isShutdown.set(true);
    }

    @Override
    public boolean shouldYieldExecution() {
        // The threshold is read from EPExConfiguration on each call. Example: with a 500 ms
        // threshold and 620 ms since the last reset, this returns true.
        return yieldTimer.measureMillis()
                >= ConfigurationFactory.getConfiguration(EPExConfiguration.class).getExecutorYieldTimeMs();
    }
}
