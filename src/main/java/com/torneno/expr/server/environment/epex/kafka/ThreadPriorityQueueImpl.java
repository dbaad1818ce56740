/*
 * Keeps worker threads in a min-heap keyed by an integer, where a lower value marks a better
 * candidate, plus a map from each worker to its heap entry so the value can be changed.
 * decreasePriority adds one, increasePriority subtracts one, and peek returns the worker with the
 * lowest value.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

public class ThreadPriorityQueueImpl implements ThreadPriorityQueue {
    /**
     * Ordered by priority value alone; among equal values the head is whichever entry the heap
     * puts first.
     */
    private final PriorityQueue<PriorityQueueItem> queue;
    /**
     * Lets the update methods find a worker's entry; workers that were never added are ignored.
     */
    private final Map<WorkerThreadIdentifier, PriorityQueueItem> keyMap;

    public ThreadPriorityQueueImpl() {
        // Initialize the priority queue with a custom comparator based on the priority value in the PriorityQueueItem class
        queue = new PriorityQueue<>(Comparator.comparingInt(PriorityQueueItem::getPriority));
        keyMap = new HashMap<>();
    }

    @Override
    public void add(WorkerThreadIdentifier workerThreadIdentifier) {
        // Every worker starts at 0.
        PriorityQueueItem item = new PriorityQueueItem(workerThreadIdentifier, 0);
        queue.offer(item);
        keyMap.put(workerThreadIdentifier, item);
    }

    private void updatePriority(WorkerThreadIdentifier workerThreadIdentifier, int newPriority) {
        PriorityQueueItem item = keyMap.get(workerThreadIdentifier);
        if (item != null) {
            // The entry is removed and offered again because a PriorityQueue does not reorder an
            // element changed in place; remove matches by identity, as PriorityQueueItem does not
            // override equals.
            queue.remove(item);
            item.setPriority(newPriority);
            queue.offer(item);
            KafkaNonSensitiveLogger.nsInfoExecutorThreadAssignmentChange(workerThreadIdentifier ,newPriority);
        }
    }

    @Override
    public void decreasePriority(WorkerThreadIdentifier workerThreadIdentifier) {
        PriorityQueueItem item = keyMap.get(workerThreadIdentifier);
        if (item != null) {
            // A higher number ranks lower: a worker at 0 moves to 1, so a worker still at 0 is
            // peeked first.
            int newPriority = item.getPriority() + 1;
            updatePriority(workerThreadIdentifier, newPriority);
        }
    }

    @Override
    public void increasePriority(WorkerThreadIdentifier workerThreadIdentifier) {
        PriorityQueueItem item = keyMap.get(workerThreadIdentifier);
        if (item != null) {
            // Subtracting one moves the worker toward the head; the value drops below 0 if this is
            // called more often than decreasePriority.
            int newPriority = item.getPriority() - 1;
            updatePriority(workerThreadIdentifier, newPriority);
        }
    }

    @Override
    public WorkerThreadIdentifier peek() {
        if (queue.isEmpty()) {
            throw new IllegalStateException("Cannot peak from an empty queue");
        }
        return queue.peek().getKey();
    }

    public static class PriorityQueueItem {
        private final WorkerThreadIdentifier key;
        private int priority;

        public PriorityQueueItem(WorkerThreadIdentifier key, int priority) {
            this.key = key;
            this.priority = priority;
        }

        public WorkerThreadIdentifier getKey() {
            return key;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
