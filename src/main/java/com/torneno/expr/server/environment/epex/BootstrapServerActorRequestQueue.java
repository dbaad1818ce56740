/*
 * Wraps another actor request queue and exposes only its combined enqueue-and-commit calls,
 * holding the wrapped queue's monitor for the duration of each call. Separate enqueue, commit,
 * transaction and mark-as-processed calls throw UnsupportedOperationException, so a caller can
 * never leave records enqueued but uncommitted through this wrapper.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.data.Record;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;

import java.util.List;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.log4j.Logger;

/**
 * Wraps an external actor request queue and only allows enqueue-and-commit operations, synchronized on the wrapped
 * queue.
 */
public final class BootstrapServerActorRequestQueue implements ExternalActorRequestQueue {
  /**
   * Shared by both enqueue overloads and commit, so callers can match on one message.
   */
  public static final String ENQUEUE_AND_COMMIT_ONLY = "Bootstrap actor request queue can only enqueue and commit together";
  private final ExternalActorRequestQueue externalActorRequestQueue;

  private static final Logger LOG = Logger.getLogger(BootstrapServerActorRequestQueue.class);

  public static BootstrapServerActorRequestQueue create(final ExternalActorRequestQueue externalActorRequestQueue) {
    return new BootstrapServerActorRequestQueue(externalActorRequestQueue);
  }

  BootstrapServerActorRequestQueue(
      final ExternalActorRequestQueue externalActorRequestQueue) {
    // Rejects a null queue at construction, so the delegating methods need no null check.
    this.externalActorRequestQueue = Objects.requireNonNull(externalActorRequestQueue);
    LOG.info("BootstrapServerActorRequestQueue initialized.");
  }

  @Override
  public void beginTransaction() {
    throw new UnsupportedOperationException("Bootstrap actor request queue cannot manage transactions");
  }

  @Override
  public void enqueue(final List<Record> actorRequestEval) {
    throw new UnsupportedOperationException(ENQUEUE_AND_COMMIT_ONLY);
  }

  public void enqueue(final List<Record> actorRequestEval, final Integer partition) {
    throw new UnsupportedOperationException(ENQUEUE_AND_COMMIT_ONLY);
  }

  @Override
  public List<RecordMetadata> commit() {
    throw new UnsupportedOperationException(ENQUEUE_AND_COMMIT_ONLY);
  }

  @Override
  public int enqueueAndCommit(final Record actorRequestEval) {
    // Locks the wrapped queue rather than this wrapper, so several wrappers around the same queue
    // also serialize against one another.
    synchronized (externalActorRequestQueue) {
      return externalActorRequestQueue.enqueueAndCommit(actorRequestEval);
    }
  }

  @Override
  public int enqueueAndCommit(final List<Record> actorRequestEval) {
    synchronized (externalActorRequestQueue) {
      return externalActorRequestQueue.enqueueAndCommit(actorRequestEval);
    }
  }

  @Override
  public int enqueueAndCommit(final List<Record> actorRequestEval, final Integer partition) {
    synchronized (externalActorRequestQueue) {
      return externalActorRequestQueue.enqueueAndCommit(actorRequestEval, partition);
    }
  }

  @Override
  public void markAsProcessed(final ConsumerRecord<String, String> consumerRecord, final ConsumerGroupMetadata consumerGroupMetadata) {
    throw new UnsupportedOperationException("Bootstrap actor request queue cannot mark records as processed");
  }

  @Override
  public void abortOnGoingTransaction() {
    throw new UnsupportedOperationException("Bootstrap actor request queue cannot abort transactions");
  }

}
