/*
 * Holds pending actor requests in FIFO sub-queues, one per InMemoryQueueType, created lazily in an
 * EnumMap. enqueueTo appends to a sub-queue, and poll serves only IN_MEMORY. remove hands over a
 * whole sub-queue and drops it. clear empties every sub-queue but keeps them.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;
import com.torneno.expr.server.environment.epex.services.InMemoryActorRequestQueue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

public class InMemoryActorRequestQueueImpl implements InMemoryActorRequestQueue {

    private final Map<InMemoryQueueType, Queue<PendingActorRequest>> destinationQueues = new EnumMap<>(InMemoryQueueType.class);

    @Override
    public void enqueueTo(PendingActorRequest actorRequest, InMemoryQueueType destinationQueue) {
        Objects.requireNonNull(destinationQueue);
        // A null destination throws, while a null request is silently dropped.
        if (actorRequest == null) {
            return;
        }
        getOrCreateQueue(destinationQueue).add(actorRequest);

    }

    @Override
    public PendingActorRequest poll() {
        Queue<PendingActorRequest> inMemoryRecords = getOrCreateQueue(InMemoryQueueType.IN_MEMORY);
        if (inMemoryRecords.isEmpty()) {
            return null;
        }

        // ArrayDeque.poll returns the head, so requests leave in the order they were enqueued.
        return inMemoryRecords.poll();
    }

    @Override
    public List<PendingActorRequest> remove(InMemoryQueueType destinationQueue) {
        if (destinationQueue == null) {
            return Collections.emptyList();
        }

        // The sub-queue itself is removed, and the next access creates a new empty one.
        Queue<PendingActorRequest> pendingActorRequests = destinationQueues.remove(destinationQueue);
        if (pendingActorRequests == null) {
            return Collections.emptyList();
        }

        // Returns a copy in FIFO order. A missing sub-queue or a null type gives an immutable
        // empty list.
        return new ArrayList<>(pendingActorRequests);
    }

    @Override
    public void clear() {
        destinationQueues.values().forEach(Collection::clear);
    }

    @Override
    public int getQueueSize(InMemoryQueueType destinationQueue) {
        if (destinationQueue == null) {
            return 0;
        }
        // Even a size query creates the empty sub-queue if it is missing.
        return getOrCreateQueue(destinationQueue).size();
    }

    private Queue<PendingActorRequest> getOrCreateQueue(InMemoryQueueType destinationQueue) {
        return destinationQueues.computeIfAbsent(destinationQueue, dq -> new ArrayDeque<>());
    }
}
