/*
 * Buffers Kafka records as pending actor requests, with one queue per topic and partition, and
 * hands them out to worker threads. Each worker owns a set of partition numbers that covers both
 * the main topic and the side effect log topic. Partitions go to the worker with the fewest
 * assignments through the thread priority queue, and each assignment or removal leaves an event on
 * that worker's event queue for it to collect. A worker's poll serves its side effect log queues
 * before its main topic queues. It also skips any topic partition with pending offset reset
 * requests until getResetOffsetRequests drains them.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

public class SharedKafkaQueueImpl implements WorkerThreadQueue, SharedKafkaQueuePoller {
    /**
     * Partition numbers owned by each worker; a number sits under at most one worker, because
     * assign refuses a number that is already present.
     */
    private final Map<WorkerThreadIdentifier, Set<Integer>> threadPartitionMap;
    /**
     * Keyed by topic and partition, so one partition number can have a queue for the main topic
     * and another for the side effect log topic. Queues are created lazily by putMessagesOnQueue
     * and dropped by remove.
     */
    private final Map<TopicPartition, Queue<PendingActorRequest>> partitionActorRequestQueueMap;
    /**
     * Orders workers by how many partitions they hold: assign takes the head and adds one, and
     * remove subtracts one.
     */
    private final ThreadPriorityQueue workerThreadPriorityQueue;
    /**
     * Assignment and removal events waiting for each worker; getPartitionEvents detaches and
     * returns the whole queue.
     */
    private final Map<WorkerThreadIdentifier, Queue<KafkaPartitionEvent>> partitionEventQueueMap;
    private final Map<String, ConsumerGroupMetadata> consumerGroupMetadataMap;
    /**
     * Keyed by each request's own topic partition; poll skips that topic partition while its queue
     * here is non-empty.
     */
    private final Map<TopicPartition, Queue<ModifyOffsetRequest>> partitionResetOffsetQueueMap; // queue of reset offsets that need to processed
    /**
     * Upper bound on requests returned by one poll call, counted across all of the worker's
     * partitions together.
     */
    private final int batchSize;
    private final String mainTopicName;
    private final String sideEffectLogTopicName;

    private static final Logger LOG = Logger.getLogger(SharedKafkaQueueImpl.class);
    /**
     * Shared result for getPartitionEvents when a worker has no pending events.
     */
    private static final Collection<KafkaPartitionEvent> EMPTY_PARTITION_EVENT_QUEUE = new ArrayList<>();

    public SharedKafkaQueueImpl(
        String mainTopicName,
        String sideEffectLogTopicName,
        Collection<WorkerThreadIdentifier> workerThreadIdentifiers,
        int batchSize
    ) {
        this.mainTopicName = Objects.requireNonNull(mainTopicName);
        this.sideEffectLogTopicName = Objects.requireNonNull(sideEffectLogTopicName);
        this.batchSize = batchSize;
        workerThreadPriorityQueue = new ThreadPriorityQueueImpl();
        threadPartitionMap = new ConcurrentHashMap<>();
        partitionActorRequestQueueMap = new ConcurrentHashMap<>();
        partitionEventQueueMap = new ConcurrentHashMap<>();
        consumerGroupMetadataMap = new ConcurrentHashMap<>();
        partitionResetOffsetQueueMap = new ConcurrentHashMap<>();
        for (WorkerThreadIdentifier workerThreadIdentifier : workerThreadIdentifiers) {
            // Every worker starts at priority 0, so the first assignments go to workers holding no
            // partitions.
            workerThreadPriorityQueue.add(workerThreadIdentifier);
        }
    }

    @Override
    public Collection<PendingActorRequest> poll(WorkerThreadIdentifier workerThreadIdentifier) {
        Collection<PendingActorRequest> polledActorRequests = new ArrayList<>();
        // A worker that was never assigned a partition has no entry and gets an empty result.
        Set<Integer> partitions = threadPartitionMap.get(workerThreadIdentifier);
        if (partitions == null) {
            return polledActorRequests;
        }

        // If any of the worker's side effect log queues holds requests, this call serves only side
        // effect requests, and main topic requests wait until those queues are empty. Example: for
        // partitions {3, 4} with a side effect request on 4 and main requests on 3, only the side
        // effect request on 4 is returned.
        String topic = hasSideEffectTopicRequests(workerThreadIdentifier)
            ? sideEffectLogTopicName
            : mainTopicName;

        // Shared across partitions: with batchSize 3 and two partitions holding 2 requests each,
        // the first partition visited gives 2 and the second gives 1, in the set's iteration
        // order.
        int currentMessagesCount = 0;
        for (int partition : partitions) {
            TopicPartition topicPartition = new TopicPartition(topic, partition);
            Queue<PendingActorRequest> partitionRequests = partitionActorRequestQueueMap.get(topicPartition);

            // A topic partition with pending reset requests is not served; it is served again once
            // getResetOffsetRequests has drained its reset queue.
            if (partitionRequests == null || hasResetOffsetRequests(topicPartition)) {
                continue;
            }
            while (currentMessagesCount < batchSize && !partitionRequests.isEmpty()) {
                PendingActorRequest pendingActorRequest = partitionRequests.poll();
                // The record is present because putMessagesOnQueue rejects requests without one
                // before queueing them.
                ConsumerRecord<String, String> consumerRecord = pendingActorRequest.getKafkaRecord().get();
                LOG.debug("giving worker thread message: "
                            + consumerRecord.topic() + "-" + consumerRecord.partition() + "-" + consumerRecord.offset());
                polledActorRequests.add(pendingActorRequest);
                currentMessagesCount++;
            }
        }
        return polledActorRequests;
    }

    private boolean hasResetOffsetRequests(TopicPartition topicPartition) {
        // Reset queues are drained but never removed, so an entry that exists but is empty means
        // no pending resets.
        Queue<ModifyOffsetRequest> partitionResetOffsetQueue = partitionResetOffsetQueueMap.get(topicPartition);
        return partitionResetOffsetQueue != null && !partitionResetOffsetQueue.isEmpty();
    }

    /**
     * The same partition number on both topics, side effect log first, for callers that must clear
     * or drop a partition on both topics together.
     */
    private List<TopicPartition> getTopicPartitions(Integer partition) {
        return List.of(
            new TopicPartition(sideEffectLogTopicName, partition),
            new TopicPartition(mainTopicName, partition)
        );
    }

    @Override
    public synchronized Set<TopicPartition> getPartitions() {
        // Returns the concurrent map's live key view, not a copy, so it reflects later additions
        // and removals; no other method takes this lock.
        return partitionActorRequestQueueMap.keySet();
    }

    /**
     * True when any partition owned by the worker has a non-empty side effect log queue; poll uses
     * this to pick one topic for the whole call.
     */
    private boolean hasSideEffectTopicRequests(WorkerThreadIdentifier workerThreadIdentifier) {
        Set<Integer> partitions = threadPartitionMap.get(workerThreadIdentifier);
        if (partitions == null) {
            return false;
        }
        for (int partition : partitions) {
            Queue<PendingActorRequest> partitionRequests = partitionActorRequestQueueMap.get(new TopicPartition(sideEffectLogTopicName, partition));
            if (partitionRequests != null && !partitionRequests.isEmpty()) {
                return true;
            }
        }
        return false;
    }



    @Override
    public void clearWorkerQueue(TopicPartition topicPartition) {
        // Only the queue contents are dropped; the map entry stays, so the topic partition is
        // still listed by getPartitions.
        if (!partitionActorRequestQueueMap.containsKey(topicPartition)) {
            LOG.info("Attempted to clear partition " + topicPartition + " but was null");
            return;
        }
        partitionActorRequestQueueMap.get(topicPartition).clear();
    }

    @Override
    public int getPartitionQueueSize(TopicPartition topicPartition) {
        // Null and unknown topic partitions both count as size 0.
        if (topicPartition == null || partitionActorRequestQueueMap.get(topicPartition) == null) {
            return 0;
        }
        return partitionActorRequestQueueMap.get(topicPartition).size();
    }

    /**
     * Linear scan over all workers that returns the owner of the partition number, or empty when
     * it is unassigned.
     */
    private Optional<WorkerThreadIdentifier> getPartitionThreadIdentifier(Integer partition) {
        return threadPartitionMap
                   .entrySet()
                   .stream()
                   .filter(e -> e.getValue().contains(partition))
                   .map(Map.Entry::getKey)
                   .findFirst();
    }

    @Override
    public void assign(int partition) {
        // A duplicate assignment is logged and ignored, which keeps each partition number under
        // one worker.
        if (getPartitionThreadIdentifier(partition).isPresent()) {
            LOG.warn("Attempted to assign partition " + partition + " which has already been assigned. Aborting assign operation");
            return;
        }
        // The head of the priority queue is the worker with the lowest count, and decreasePriority
        // then adds one to it. Example: counts A=1 and B=0 pick B, leaving both at 1.
        WorkerThreadIdentifier workerThreadIdentifier = getMostAvailableWorkerThread();
        workerThreadPriorityQueue.decreasePriority(workerThreadIdentifier);
        // putIfAbsent keeps an existing set, so the partitions this worker already owns are
        // preserved.
        threadPartitionMap.putIfAbsent(workerThreadIdentifier, ConcurrentHashMap.newKeySet());
        threadPartitionMap.get(workerThreadIdentifier).add(partition);
        // The event names the main topic, although the worker now owns the number on both topics.
        putPartitionEvent(new KafkaPartitionEvent(
            new TopicPartition(mainTopicName, partition), KafkaPartitionEventType.ASSIGNMENT, workerThreadIdentifier
        ));
    }

    @Override
    public void remove(int partition) {
        Optional<WorkerThreadIdentifier> workerThreadIdentifier = getPartitionThreadIdentifier(partition);
        if (workerThreadIdentifier.isEmpty()) {
            LOG.warn("Attempted to remove partition " + partition + " which is not assigned. Aborting remove operation");
            return;
        }
        // Lowers the owner's count by one, which makes it likelier to receive the next assignment.
        workerThreadPriorityQueue.increasePriority(workerThreadIdentifier.get());
        LOG.info("removing shared queue for both topic partitions on: " + partition);
        // Drops the queues of both topics for this number, discarding any requests still pending
        // in them.
        getTopicPartitions(partition).forEach(partitionActorRequestQueueMap::remove);
        threadPartitionMap.get(workerThreadIdentifier.get()).remove(partition);
        // The removal event goes to the former owner's event queue and is picked up by its next
        // getPartitionEvents call.
        putPartitionEvent(new KafkaPartitionEvent(
                new TopicPartition(mainTopicName, partition), KafkaPartitionEventType.REMOVAL, workerThreadIdentifier.get()
        ));
    }

    @Override
    public void removeSideEffectPartition(int partition) {
        TopicPartition topicPartition = new TopicPartition(sideEffectLogTopicName, partition);
        // Only an absent or empty side effect queue may be removed, so no pending side effect
        // request is dropped; otherwise the state check fails before anything is removed.
        EPExPreconditions.checkState(
            partitionActorRequestQueueMap.get(topicPartition) == null || partitionActorRequestQueueMap.get(topicPartition).isEmpty(),
            "Cannot remove side effect topic partition %s because it is not empty",
            topicPartition
        );
        LOG.info("removing side effect local queue: " + topicPartition);
        partitionActorRequestQueueMap.remove(topicPartition);
    }

    /**
     * The peek throws IllegalStateException when the constructor was given no workers, so assign
     * then fails.
     */
    private WorkerThreadIdentifier getMostAvailableWorkerThread() {
        return workerThreadPriorityQueue.peek();
    }

    @Override
    public void putMessagesOnQueue(Collection<PendingActorRequest> pendingActorRequests) {
        for (PendingActorRequest pendingActorRequest : pendingActorRequests) {
            // A request without a Kafka record is rejected with IllegalArgumentException, and
            // requests earlier in the collection stay queued.
            ConsumerRecord<String, String> consumerRecord = pendingActorRequest
                    .getKafkaRecord()
                    .orElseThrow(() -> new IllegalArgumentException("Polled pending actor request from kafka without kafka record"));
            LOG.debug("putting message on queue: "
                          + consumerRecord.topic() + "-" + consumerRecord.partition() + "-" + consumerRecord.offset());
            TopicPartition topicPartition = new TopicPartition(consumerRecord.topic(), consumerRecord.partition());
            // Only the partition number is checked, so records from either topic are accepted once
            // that number belongs to any worker.
            EPExPreconditions.checkState(
                threadPartitionMap.values().stream().anyMatch(set -> set.contains(topicPartition.partition())),
                "Cannot add message as partition has no thread assigned"
            );
            // The queue is created on the first record for a topic partition; putIfAbsent keeps a
            // queue that already exists.
            partitionActorRequestQueueMap.putIfAbsent(topicPartition, new ConcurrentLinkedQueue<>());
            partitionActorRequestQueueMap.get(topicPartition).add(pendingActorRequest);
        }
    }

    private void putPartitionEvent(KafkaPartitionEvent partitionEvent) {
        // computeIfAbsent creates the worker's event queue atomically, so two events for a new
        // worker land in the same queue.
        partitionEventQueueMap
                .computeIfAbsent(partitionEvent.workerThreadIdentifier(), t -> new ConcurrentLinkedQueue<>())
                .add(partitionEvent);
    }

    @Override
    public Collection<KafkaPartitionEvent> getPartitionEvents(WorkerThreadIdentifier workerThreadIdentifier) {
        // Removing the queue hands it to the caller in one step; events put afterwards go into a
        // fresh queue and appear on the next call.
        Collection<KafkaPartitionEvent> partitionEvents = partitionEventQueueMap.remove(workerThreadIdentifier);
        return partitionEvents == null
            ? EMPTY_PARTITION_EVENT_QUEUE
            : partitionEvents;
    }

    @Override
    public ConsumerGroupMetadata getConsumerGroupMetadata(String topic)
        throws AutoscaledProcessIllegalStateRuntimeException {
        ConsumerGroupMetadata metadata = consumerGroupMetadataMap.get(topic);
        // Fails the state check until setConsumerGroupMetadata has stored metadata for this topic.
        EPExPreconditions.checkState(metadata != null, "Tried to get ConsumerGroupMetadata while it was null");
        return metadata;
    }

    @Override
    public void setConsumerGroupMetadata(String topic, ConsumerGroupMetadata metadata) {
        // Replaces any earlier metadata for the same topic.
        consumerGroupMetadataMap.put(topic, metadata);
    }

    @Override
    public void putResetOffsetRequest(ModifyOffsetRequest offsetRequest) {
        // Clears pending requests on both topics for this partition number, so requests read
        // before the reset are dropped rather than handed out.
        for (TopicPartition topicPartition : getTopicPartitions(offsetRequest.topicPartition().partition())) {
            Queue<PendingActorRequest> pendingActorRequests = partitionActorRequestQueueMap.get(topicPartition);
            if (pendingActorRequests != null) {
                LOG.info("clearing shared queue for TopicPartition " + topicPartition);
                pendingActorRequests.clear();
            }
        }
        // The reset request is queued under its own topic partition, which poll then skips until
        // the queue is drained.
        partitionResetOffsetQueueMap.putIfAbsent(offsetRequest.topicPartition(), new ConcurrentLinkedQueue<>());
        partitionResetOffsetQueueMap.get(offsetRequest.topicPartition()).add(offsetRequest);
    }

    @Override
    public Collection<ModifyOffsetRequest> getResetOffsetRequests() {
        // drain every reset offset queue and return the retrieved requests
        Collection<ModifyOffsetRequest> resetRequests = new ArrayList<>();
        // Each queue is emptied but stays in the map; a request added to a queue already drained
        // in this pass is left for the next call.
        for (Queue<ModifyOffsetRequest> resetRequestQueue : partitionResetOffsetQueueMap.values()) {
            while (!resetRequestQueue.isEmpty()) {
                resetRequests.add(resetRequestQueue.poll());
            }
        }
        return resetRequests;
    }
}
