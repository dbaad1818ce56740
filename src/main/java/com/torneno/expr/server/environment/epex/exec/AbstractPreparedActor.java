package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the prepared actors that evaluate on a thread of their own share: the executor that runs an
 * evaluation under the actor timeout, the timeout, EPEx's settings, and the bindings of the process an
 * actor without bindings of its own runs in, made once.
 */
public abstract class AbstractPreparedActor implements PreparedActor {
  /**
   * Numbers the executor's threads in their names and only grows, so each name is distinct.
   */
  private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

  /** The seconds an actor may evaluate when the actor timeout is enabled. */
  protected static final int DEFAULT_ACTOR_TIMEOUT_IN_SECONDS =
      ConfigurationFactory.getConfiguration(EPExConfiguration.class).getActorTimeoutInSeconds();

  /** Runs evaluations that are cut off at the timeout; its idle threads end after a second. */
  protected static final ExecutorService preparedActorExecutorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
      1L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        // With no core threads and a SynchronousQueue, a task that finds no idle thread gets a new
        // thread, so tasks never wait in a queue.
        Thread thread = new Thread(runnable, "epex-prepared-actor-" + THREAD_COUNT.incrementAndGet());
        // A daemon thread, so an evaluation still running does not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
      });

  /**
   * Read for each instance, while the timeout above is read once, when the class loads.
   */
  protected final EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);

  private EPExBindings createdBindings;

  @Override
  public Optional<EPExBindings> getOrCreateBindings(ActorRequestEvaluable actorRequestEvaluable,
      DeploymentInstance deploymentInstance, DriverAccess driverAccess) {
    // Made at most once for each prepared actor. An empty result is kept as null, so the next call
    // asks for the bindings again.
    if (createdBindings == null) {
      createdBindings = PreparedActor.super.getOrCreateBindings(actorRequestEvaluable, deploymentInstance, driverAccess)
          .orElse(null);
    }
    return Optional.ofNullable(createdBindings);
  }
}
