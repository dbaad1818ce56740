package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCommitStageException;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueRunnable;
import com.torneno.expr.server.environment.epex.services.PostPredicate;
import com.torneno.expr.server.environment.epex.services.PrePredicate;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * A worker of the executor's pool. It runs the partitions of the main topic that the shared queue
 * gives it: it takes a batch of polled requests, begins their partitions' Kafka transactions, runs
 * their actors and the flows that follow in memory, then commits (writing side effects to the side
 * effect log and running them in a transaction of their own), or yields when it has run too long. When
 * a transaction fails, its partitions are cleared and the poller moves them back to their committed
 * offsets, so that their requests run again.
 */
public class KafkaWorkerRunnable implements ActorRequestQueueRunnable {
  private static final Logger LOG = Logger.getLogger(KafkaWorkerRunnable.class);
  /**
   * Sleep after an empty poll of the queue, so an idle worker does not spin.
   */
  private static final long IDLE_WAIT_MS = 20;

  private final KafkaProducers kafkaProducers;
  private final ConsumerRecordProcessor consumerRecordProcessor;
  private final ActorTransactionHandler actorTransactionHandler;
  private final ActorExecutionManager actorExecutionManager;
  private final WorkerThreadQueue workerThreadQueue;
  private final WorkerThreadIdentifier workerThreadIdentifier;

  private final Collection<PrePredicate> prePredicates = new CopyOnWriteArrayList<>();
  private final Collection<PostPredicate> postPredicates = new CopyOnWriteArrayList<>();
  /**
   * Insertion-ordered; only the thread in run() touches it, both in the loop and in its finally
   * block.
   */
  private final Set<Integer> partitions = new LinkedHashSet<>();
  /**
   * True until run() starts and again once it ends.
   */
  private volatile boolean shutdown = true;

  public KafkaWorkerRunnable(KafkaProducers kafkaProducers, ConsumerRecordProcessor consumerRecordProcessor,
      ActorTransactionHandler actorTransactionHandler, ActorExecutionManager actorExecutionManager,
      WorkerThreadQueue workerThreadQueue, WorkerThreadIdentifier workerThreadIdentifier) {
    this.kafkaProducers = Objects.requireNonNull(kafkaProducers);
    this.consumerRecordProcessor = Objects.requireNonNull(consumerRecordProcessor);
    this.actorTransactionHandler = Objects.requireNonNull(actorTransactionHandler);
    this.actorExecutionManager = Objects.requireNonNull(actorExecutionManager);
    this.workerThreadQueue = Objects.requireNonNull(workerThreadQueue);
    this.workerThreadIdentifier = Objects.requireNonNull(workerThreadIdentifier);
  }

  @Override
  public void run() {
    shutdown = false;
    try {
      // On shutdown the current batch still yields and commits in runInMemory before the loop
      // ends.
      while (!actorExecutionManager.isShutdown()) {
        // Events are applied before each poll, so the batch runs against this worker's current
        // partitions.
        handlePartitionEvents();
        Collection<PendingActorRequest> batch = workerThreadQueue.poll(workerThreadIdentifier);
        if (batch.isEmpty()) {
          Thread.sleep(IDLE_WAIT_MS);
        } else {
          processBatch(batch);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (RuntimeException | Error e) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Worker " + workerThreadIdentifier + " stopped on an error", e);
    } finally {
      releasePartitions();
      shutdown = true;
    }
  }

  /** Follows the partitions given to or taken from this worker. */
  private void handlePartitionEvents() {
    for (KafkaPartitionEvent event : workerThreadQueue.getPartitionEvents(workerThreadIdentifier)) {
      int partition = event.topicPartition().partition();
      if (event.eventType() == KafkaPartitionEventType.ASSIGNMENT) {
        actorExecutionManager.assignPartition(partition);
        partitions.add(partition);
      } else {
        actorExecutionManager.removePartition(partition);
        // The producer leaves with the partition; another worker may now use its transactional id.
        kafkaProducers.removeProducer(partition);
        partitions.remove(partition);
      }
    }
  }

  private void processBatch(Collection<PendingActorRequest> batch) {
    // A request without a record throws here, outside the try, so it ends the worker instead of
    // failing one transaction.
    List<KafkaRecordReference> references = batch.stream()
        .map(request -> request.getKafkaReference()
            .orElseThrow(() -> new IllegalStateException("Polled request without Kafka record: " + request)))
        .toList();
    // The batch's partitions in first-seen order; these are reset if the transaction fails.
    Set<TopicPartition> topicPartitions = references.stream()
        .map(reference -> ActorTransactionHandlerImpl.createTopicPartition(reference.getRecord()))
        .collect(Collectors.toCollection(LinkedHashSet::new));
    // The yield time is counted from the start of this batch.
    actorExecutionManager.resetYieldTimer();
    try {
      // The records are handed to the transaction handler before any actor runs.
      actorTransactionHandler.updateKafkaReference(references);
      for (PendingActorRequest request : batch) {
        consumerRecordProcessor.processRecord(request, prePredicates, postPredicates);
      }
      // Ends when the worker yields, or when no records follow the transaction just begun.
      while (runInMemory()) {
        actorTransactionHandler.initiateTransaction();
        ConsumerRecords<String, String> next = actorTransactionHandler.getKafkaRecords();
        if (next == null || next.isEmpty()) {
          break;
        }
        // the side effects the transaction wrote to the side effect log are the next transaction's records
        topicPartitions = next.partitions();
      }
      // committed: the next batch's transaction refers to none of this one's cached scopes
      partitions.forEach(actorExecutionManager::clearPartition);
    } catch (RuntimeException e) {
      // topicPartitions now names the partitions of the last transaction begun in the loop.
      failTransaction(topicPartitions, e);
    }
  }

  /**
   * Runs the requests waiting in memory; false when the worker yielded (committing them to Kafka)
   * because it ran longer than the executor's yield time, or because it is shutting down.
   */
  private boolean runInMemory() {
    while (actorExecutionManager.hasActorsToProcess()) {
      // Checked before each request, so at most one request starts after the yield time has
      // passed.
      if (actorExecutionManager.isShutdown() || actorExecutionManager.shouldYieldExecution()) {
        actorTransactionHandler.yieldExecutionAndCommit(
            actorExecutionManager.isShutdown() ? YieldJustification.SHUTDOWN : YieldJustification.TIME_LIMIT);
        return false;
      }
      PendingActorRequest request = actorExecutionManager.pollPartitions();
      // No request was ready, which counts as having run to the end: runInMemory returns true.
      if (request == null) {
        break;
      }
      consumerRecordProcessor.processRecord(request, prePredicates, postPredicates);
    }
    return true;
  }

  /**
   * Drops what the failed transaction's partitions hold (their open transaction, producer, queued
   * requests and cached data) and asks the poller to move them back to their committed offsets.
   */
  private void failTransaction(Set<TopicPartition> topicPartitions, RuntimeException e) {
    EPExTracingUtils.logAndAddToTrace(LOG, "Transaction of worker " + workerThreadIdentifier + " on " + topicPartitions
        + " failed; its partitions return to their committed offsets", e);
    // Only a commit-stage failure travels with the reset request; any other failure is only logged
    // here.
    AutoscaledProcessCommitStageException commitStageException =
        e instanceof AutoscaledProcessCommitStageException commitStage ? commitStage : null;
    for (TopicPartition topicPartition : topicPartitions) {
      int partition = topicPartition.partition();
      // An abort failure is logged, and the producer is still dropped and the reset still
      // requested.
      try {
        kafkaProducers.getExternalQueue(topicPartition).abortOnGoingTransaction();
      } catch (RuntimeException abortFailure) {
        LOG.warn("Could not abort the transaction of " + topicPartition, abortFailure);
      }
      kafkaProducers.removeProducer(partition);
      // Clears only the partitions this worker still runs.
      if (partitions.contains(partition)) {
        actorExecutionManager.clearPartition(partition);
      }
      // The poller carries out the request before its next poll, so the partition's uncommitted
      // requests are read again.
      workerThreadQueue.putResetOffsetRequest(new ModifyOffsetRequest(topicPartition, commitStageException));
    }
  }

  /** Closes the producers and drops the cached data of the partitions this worker runs; it keeps running them. */
  private void releasePartitions() {
    for (int partition : partitions) {
      actorExecutionManager.clearPartition(partition);
      kafkaProducers.removeProducer(partition);
    }
  }

  @Override
  public void initiateResume() {
    actorExecutionManager.initiateResume();
  }

  @Override
  public void initiateShutdown() {
    actorExecutionManager.initiateShutdown();
  }

  @Override
  public boolean isShutdown() {
    return shutdown;
  }

  @Override
  public void closeResources() {
    // Closes the producers of every partition; the end of run() only drops those of this worker's
    // partitions.
    kafkaProducers.closeProducers();
  }

  @Override
  public void addPredicate(PrePredicate prePredicate) {
    // The copy-on-write lists let predicates change while a worker iterates them.
    prePredicates.add(prePredicate);
  }

  @Override
  public void removePredicate(PrePredicate prePredicate) {
    prePredicates.remove(prePredicate);
  }

  @Override
  public void addPostPredicate(PostPredicate postPredicate) {
    postPredicates.add(postPredicate);
  }

  @Override
  public void removePostPredicate(PostPredicate postPredicate) {
    postPredicates.remove(postPredicate);
  }

  @Override
  public String toString() {
    return "KafkaWorkerRunnable[" + workerThreadIdentifier + "]";
  }
}
