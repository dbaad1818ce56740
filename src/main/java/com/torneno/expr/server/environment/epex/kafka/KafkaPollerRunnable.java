package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.services.ActorRequestQueueRunnable;
import com.torneno.expr.server.environment.epex.services.PostPredicate;
import com.torneno.expr.server.environment.epex.services.PrePredicate;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * The poller's thread: it polls until asked to shut down, then closes its consumer, which hands its
 * partitions back. A failed round is logged and the next round follows after a pause. It runs no
 * actors, so the pool's predicates do not concern it.
 */
public class KafkaPollerRunnable implements ActorRequestQueueRunnable {
  private static final Logger LOG = Logger.getLogger(KafkaPollerRunnable.class);
  /**
   * Pause after a failed round, so a lasting fault does not keep the thread spinning.
   */
  private static final long RETRY_WAIT_MS = 500;

  private final KafkaPoller poller;
  private volatile boolean shutdownRequested;
  /**
   * True until run() starts and again once it ends.
   */
  private volatile boolean shutdown = true;

  public KafkaPollerRunnable(KafkaPoller poller) {
    this.poller = Objects.requireNonNull(poller);
  }

  @Override
  public void run() {
    shutdown = false;
    try {
      while (!shutdownRequested) {
        try {
          // open() is called every round, so the consumer is reopened after it was closed, and
          // nothing happens while it is open.
          poller.open();
          poller.poll();
        } catch (RuntimeException e) {
          EPExTracingUtils.logAndAddToTrace(LOG, "Polling for actor requests failed", e);
          Thread.sleep(RETRY_WAIT_MS);
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the loop ends and the finally block still closes the
      // consumer.
      Thread.currentThread().interrupt();
    } finally {
      try {
        poller.close();
      } catch (RuntimeException e) {
        EPExTracingUtils.logAndAddToTrace(LOG, "Could not close the actor request consumer", e);
      }
      shutdown = true;
    }
  }

  @Override
  public void initiateResume() {
    // Only clears the request; a run() that has already ended does not start again.
    shutdownRequested = false;
  }

  @Override
  public void initiateShutdown() {
    shutdownRequested = true;
  }

  @Override
  public boolean isShutdown() {
    return shutdown;
  }

  @Override
  public void closeResources() {
    // Same as initiateShutdown: the thread itself closes the consumer when it leaves run().
    shutdownRequested = true;
  }

  @Override
  public void addPredicate(PrePredicate prePredicate) {
  }

  @Override
  public void removePredicate(PrePredicate prePredicate) {
  }

  @Override
  public void addPostPredicate(PostPredicate postPredicate) {
  }

  @Override
  public void removePostPredicate(PostPredicate postPredicate) {
  }
}
