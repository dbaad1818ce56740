/*
 * Runs a set of worker runnables plus one poller runnable on a fixed thread pool sized one larger
 * than the worker count, and stops or restarts them in response to system control signals. The
 * execute method calls initiateResume on the poller and then on each worker, submitting each one
 * to the pool right after. The shutdown method asks each runnable to stop, shuts the pool, and
 * loops until every runnable reports shut down or a deadline passes. Because an ExecutorService
 * cannot be restarted, resume builds a fresh pool only once the old one has terminated. State
 * changes are synchronized on the instance, and a JVM shutdown hook also calls shutdown.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.control.ControlAction;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.logging.ActorExecutorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.EPExLifecycleMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueRunnable;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPool;
import com.torneno.expr.server.environment.epex.services.PostPredicate;
import com.torneno.expr.server.environment.epex.services.PrePredicate;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ActorRequestQueueThreadPoolImpl implements ActorRequestQueueThreadPool {
  private static final Logger LOG = Logger.getLogger(ActorRequestQueueThreadPoolImpl.class);
  private final Collection<ActorRequestQueueRunnable> workerRunnables;
  private final ActorRequestQueueRunnable pollerRunnable;
  private final ControlSignalManager controlSignalManager;

  private ExecutorService threadPoolStarter;
  /**
   * Set true by execute and false at the end of shutdown; hasExecuted() also folds in the pool's
   * own state, so this flag alone does not say whether execute may run.
   */
  private boolean hasExecuted;

  /**
   * Measured in DEFAULT_SHUTDOWN_TIMEOUT_UNIT (seconds), and used both as each awaitTermination
   * wait and as the overall deadline of the shutdown loop.
   */
  private static final int DEFAULT_SHUTDOWN_TIMEOUT = 115;

  private static void executorReady() {
    EPExLifecycleMetricsCollectorImpl.METRICS_COLLECTOR.recordExecutorReady();
  }

  public ActorRequestQueueThreadPoolImpl(Collection<ActorRequestQueueRunnable> workerRunnables,
                                         ActorRequestQueueRunnable pollerRunnable,
                                         ControlSignalManager controlSignalManager) {
    // Each element is checked here so the later execute, shutdown and predicate loops never meet a
    // null runnable.
    for (ActorRequestQueueRunnable request : workerRunnables) {
      Objects.requireNonNull(request);
    }
    this.workerRunnables = Objects.requireNonNull(workerRunnables);
    this.pollerRunnable = Objects.requireNonNull(pollerRunnable);
    this.controlSignalManager = Objects.requireNonNull(controlSignalManager);
    // Add 1 thread for the request poller
    threadPoolStarter = Executors.newFixedThreadPool(workerRunnables.size() + 1);
    hasExecuted = false;
    // At JVM exit the default shutdown runs, so process exit can block for up to the default
    // timeout while runnables stop.
    Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
  }

  @Override
  public void handleControlSignals() {
    // Only the default system domain is consulted; if it holds no signal, nothing happens.
    controlSignalManager.getSystemSignal(ControlDomain.DEFAULT_SYSTEM_DOMAIN).ifPresent(this::handleControlSignal);
  }

  private synchronized void handleControlSignal(ControlSignal controlSignal) {
    ControlAction controlAction = controlSignal.getAction();
    KafkaNonSensitiveLogger.nsInfoThreadPoolControlSignalEvent(controlAction);
    switch (controlAction) {
      case RESUME:
        resume();
        break;
      case SUSPEND:
        // A pool that is shut down with the flag cleared, as after an earlier shutdown, gets no
        // second shutdown; the SUSPEND is logged as an error instead.
        if (!hasExecuted && threadPoolStarter.isShutdown()) {
          KafkaNonSensitiveLogger.nsErrorThreadPoolState(ThreadPoolState.SHUTDOWN);
          LOG.error("Thread pool not up yet");
          break;
        }
        shutdown();
        break;
      // Any action other than RESUME or SUSPEND is ignored.
      default:
        break;
    }
  }

  @Override
  public Collection<ActorRequestQueueRunnable> getWorkerRunnables() {
    return workerRunnables;
  }

  private synchronized void resume() {
    // A pool that has not been shut down, or is still draining, is not terminated, so RESUME only
    // logs it as running; a new instance must therefore be started with execute, not with RESUME.
    if (!threadPoolStarter.isTerminated()) {
      KafkaNonSensitiveLogger.nsErrorThreadPoolState(ThreadPoolState.RUNNING);
    } else {
      // Required, because a ExecutorService cannot be restarted
      // Add 1 thread for the request poller
      threadPoolStarter = Executors.newFixedThreadPool(workerRunnables.size() + 1);
      execute();
    }
  }

  @Override
  public synchronized void execute() {
    // After a shutdown the flag is false but the old pool reports shut down, so this throws unless
    // resume has swapped in a fresh pool first.
    if (hasExecuted()) {
      throw new IllegalStateException("Cannot execute threads, executor is already shut down");
    }

    // The poller is submitted before any worker, and each runnable gets initiateResume before its
    // submission.
    pollerRunnable.initiateResume();
    threadPoolStarter.execute(pollerRunnable);

    for (ActorRequestQueueRunnable threadToStart : workerRunnables) {
      threadToStart.initiateResume();
      threadPoolStarter.execute(threadToStart);
    }
    hasExecuted = true;
    // Records the ready metric on each successful execute, including those reached through resume.
    executorReady();
  }

  @Override
  public synchronized boolean hasExecuted() {
    return hasExecuted || threadPoolStarter.isShutdown() || threadPoolStarter.isTerminated();
  }

  private static final TimeUnit DEFAULT_SHUTDOWN_TIMEOUT_UNIT = TimeUnit.SECONDS;

  @Override
  public synchronized void shutdown() {
    shutdown(DEFAULT_SHUTDOWN_TIMEOUT, DEFAULT_SHUTDOWN_TIMEOUT_UNIT);
  }

  @Override
  public synchronized void shutdown(long timeout, TimeUnit unit) {
    try (
        CloseableSpan span = TracingHelper.createCloseableSpan("epexThreadPoolShutdown")
    ) {
      // Workers are told to stop before the poller, and the list ends up holding every runnable
      // for the wait below.
      List<ActorRequestQueueRunnable> shutdownList = new ArrayList<>();
      for (ActorRequestQueueRunnable thread : workerRunnables) {
        thread.initiateShutdown();
        shutdownList.add(thread);
      }

      pollerRunnable.initiateShutdown();
      shutdownList.add(pollerRunnable);

      // Stops new submissions only; running tasks continue until they return or are forced in the
      // wait loop.
      threadPoolStarter.shutdown();
      if (!waitForThreadPoolShutdown(timeout, unit, shutdownList)) {
        LOG.error("Actor Executor Thread pool did not shut down gracefully after [" + timeout + "] " + unit + ".");
      }
      // Cleared even when the wait timed out, so a later SUSPEND on this shut pool is refused.
      hasExecuted = false;
    }
  }

  // Returns true once every runnable reports shut down, false if the timeout passes first
  private synchronized boolean waitForThreadPoolShutdown(long timeout, TimeUnit unit, List<ActorRequestQueueRunnable> shutdownList) {
    // The deadline is fixed once, but one awaitTermination can block for the whole timeout. With
    // the 115 s default, a pool that is still running after that wait is forced, the runnables are
    // counted, and the loop then exits because the 115000 ms deadline has passed.
    long timeoutAt = unit.toMillis(timeout) + System.currentTimeMillis();
    do {
      try {
        // On timeout, each runnable's resources are closed before shutdownNow interrupts the pool
        // threads.
        if (!threadPoolStarter.awaitTermination(timeout, unit)) {
          EPExTracingUtils.logAndAddToTrace(LOG, new AutoscaledProcessRuntimeException("Actor Executor Thread pool did not shut down after [" + timeout + "] " + unit + ". Forcing shutdown"));
          for (ActorRequestQueueRunnable thread : shutdownList) {
            thread.closeResources();
          }
          threadPoolStarter.shutdownNow();
        }
        // A terminated pool is not enough; success requires every runnable's own isShutdown to be
        // true.
        int notShutDownCount = 0;
        for (ActorRequestQueueRunnable thread : shutdownList) {
          if (!thread.isShutdown()) {
            notShutDownCount++;
          }
        }
        if (notShutDownCount == 0) {
          ActorExecutorNonSensitiveLogger.nsInfoAllThreadsShutdownGracefully(LOG);
          return true;
        } else {
          ActorExecutorNonSensitiveLogger.nsInfoWaitingOnThreadShutdown(LOG, notShutDownCount);
        }
      } catch (InterruptedException e) {
        // Forces the pool down and restores the interrupt flag so callers still see the
        // interruption; the loop keeps going until the deadline.
        threadPoolStarter.shutdownNow();
        Thread.currentThread().interrupt();
      }
    } while (System.currentTimeMillis() < timeoutAt);
    return false;
  }

  @Override
  public void addPredicate(PrePredicate prePredicate) {
    // The same pre-predicate goes to every worker and to the poller, and removal below follows the
    // same order.
    for (ActorRequestQueueRunnable thread : workerRunnables) {
      thread.addPredicate(prePredicate);
    }
    pollerRunnable.addPredicate(prePredicate);
  }

  @Override
  public void removePredicate(PrePredicate prePredicate) {
    for (ActorRequestQueueRunnable thread : workerRunnables) {
      thread.removePredicate(prePredicate);
    }
    pollerRunnable.removePredicate(prePredicate);
  }

  @Override
  public void addPostPredicate(PostPredicate postPredicate) {
    for (ActorRequestQueueRunnable thread : workerRunnables) {
      thread.addPostPredicate(postPredicate);
    }
    pollerRunnable.addPostPredicate(postPredicate);
  }

  @Override
  public void removePostPredicate(PostPredicate postPredicate) {
    for (ActorRequestQueueRunnable thread : workerRunnables) {
      thread.removePostPredicate(postPredicate);
    }
    pollerRunnable.removePostPredicate(postPredicate);
  }
}
