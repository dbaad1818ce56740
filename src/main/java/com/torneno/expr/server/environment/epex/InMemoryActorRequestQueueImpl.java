/*
 * Holds actor requests in process, with one FIFO queue per ActorDestinationQueueType, all created
 * up front in the constructor. enqueue routes each outgoing flow by the prepared actor, while
 * enqueueTo sends every flow to one named queue. Both rebuild each request through the shared
 * factory builder with the current time and return how many were added. poll takes requests one at
 * a time from the IN_MEMORY queue only, remove empties any chosen queue at once, and getQueueSize
 * reports a queue's current length.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonContextBuilder;
import com.torneno.expr.server.environment.epex.exec.ActorDestinationQueueType;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactoryBuilder;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.kafka.InMemoryQueuePendingActorRequest;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;
import com.torneno.expr.server.environment.epex.services.InMemoryActorRequestQueue;
import com.torneno.expr.server.environment.epex.services.exceptions.ActorRequestQueueRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

public class InMemoryActorRequestQueueImpl implements InMemoryActorRequestQueue {

    private static final JsonContext JSON_CONTEXT = new JsonContext(new JsonContextBuilder().setSkipNullField(false));
    /**
     * The constructor fills this map for every enum value and nothing shown adds or removes
     * entries later, so get() returns a queue for any non-null type. ConcurrentHashMap and
     * ConcurrentLinkedQueue let producers and consumers share it across threads.
     */
    private final Map<ActorDestinationQueueType, Queue<PendingActorRequest>> destinationQueues = new ConcurrentHashMap<>();
    private final ActorRequestEvaluableFactoryBuilder actorRequestEvaluableFactoryBuilder;

    public InMemoryActorRequestQueueImpl(ActorRequestEvaluableFactoryBuilder actorRequestEvaluableFactoryBuilder) {
        for (ActorDestinationQueueType adq : ActorDestinationQueueType.values()) {
            destinationQueues.put(adq, new ConcurrentLinkedQueue<>());
        }
        this.actorRequestEvaluableFactoryBuilder = Objects.requireNonNull(actorRequestEvaluableFactoryBuilder);
    }

    @Override
    public long enqueue(final List<ActorRequestEvaluable> outgoingFlows, final PreparedActor preparedActor) {
        // An empty list returns 0 without looking at preparedActor; unlike enqueueTo, the list
        // itself must be non-null here.
        if (outgoingFlows.isEmpty()) {
            return 0;
        }
        return this.enqueueOutgoingFlows(outgoingFlows, preparedActor);
    }

    @Override
    public long enqueueTo(final List<ActorRequestEvaluable> outgoingFlows, final ActorDestinationQueueType destinationQueue) {
        // The destination must be non-null even when there is nothing to enqueue; a null or empty
        // flow list then returns 0.
        Objects.requireNonNull(destinationQueue);
        if (outgoingFlows == null || outgoingFlows.isEmpty()) {
            return 0;
        }
        long enqueued = 0;
        for (final ActorRequestEvaluable actorRequest : outgoingFlows) {
            enqueued += this.enqueueInDestinationQueue(actorRequest, destinationQueue);
        }
        return enqueued;
    }

    /**
     * Each request lands in exactly one queue, so the result is the number added, e.g. 3 for three
     * flows when every add succeeds.
     */
    private long enqueueOutgoingFlows(final List<ActorRequestEvaluable> outgoingFlows, final PreparedActor preparedActor) {
        long enqueued = 0;
        for (final ActorRequestEvaluable actorRequest : outgoingFlows) {
            // Asynchronous flows from subprocess nodes go to the ASYNC_SUB queue, everything else to IN_MEMORY
            if (preparedActor.isSubprocessNode() && actorRequest.isAsynchronous()) {
                enqueued += this.enqueueInDestinationQueue(actorRequest, ActorDestinationQueueType.ASYNC_SUB);
            } else {
                enqueued += this.enqueueInDestinationQueue(actorRequest, ActorDestinationQueueType.IN_MEMORY);
            }
        }
        return enqueued;
    }

    /**
     * The factory builder is shared across calls: it gets the enqueue timestamp, builds from the
     * request's record with the user UUID and creates a fresh evaluable, which is wrapped as an
     * in-memory pending request. ConcurrentLinkedQueue.add always returns true, so this yields 1
     * per request.
     */
    private long enqueueInDestinationQueue(final ActorRequestEvaluable actorRequest, final ActorDestinationQueueType destinationQueue) {
        final Queue<PendingActorRequest> records = this.destinationQueues.get(destinationQueue);
        return records.add(new InMemoryQueuePendingActorRequest(
            this.actorRequestEvaluableFactoryBuilder
                .setEnqueueTimeStamp(System.currentTimeMillis())
                .buildWithUserUuid(actorRequest.toRecord())
                .create()
        )) ? 1 : 0;
    }

    @Override
    public PendingActorRequest poll() throws ActorRequestQueueRuntimeException {
        // Only IN_MEMORY is consumed here; other queues such as ASYNC_SUB are drained through
        // remove. An empty queue gives null.
        final Queue<PendingActorRequest> inMemoryRecords = this.destinationQueues.get(ActorDestinationQueueType.IN_MEMORY);
        if (inMemoryRecords.isEmpty()) {
            return null;
        }
        return inMemoryRecords.poll();
    }

    @Override
    public List<PendingActorRequest> remove(final ActorDestinationQueueType queue) {
        final Queue<PendingActorRequest> actorRequestQueue = this.destinationQueues.get(queue);
        // Copies the queue in FIFO order into a new list and then clears it, so the caller owns
        // the returned list and the queue starts empty.
        final List<PendingActorRequest> pendingActorRequests = actorRequestQueue.stream().collect(Collectors.toList());
        actorRequestQueue.clear();
        return pendingActorRequests;
    }

    @Override
    public int getQueueSize(final ActorDestinationQueueType destinationQueue) {
        // ConcurrentLinkedQueue.size() walks the whole queue, so it takes time proportional to the
        // length and can be out of date while other threads add or poll.
        return this.destinationQueues.get(destinationQueue).size();
    }
}
