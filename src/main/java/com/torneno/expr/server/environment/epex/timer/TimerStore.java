package com.torneno.expr.server.environment.epex.timer;

/**
 * The store of the timers that actors schedule: each timer event waits, in the driver, under the
 * partition of its process until its time comes. The poller that runs a partition starts its timers
 * and stops them when the partition goes.
 */
public interface TimerStore {
  /** Fires the partition's timers as their times come. */
  void startTimers(int partition);

  /** Stops firing the partition's timers (another poller runs them). */
  void stopTimers(int partition);
}
