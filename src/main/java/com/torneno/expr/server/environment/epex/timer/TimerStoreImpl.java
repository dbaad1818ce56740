/*
 * Shares the set of started partitions between callers of startTimers/stopTimers and the scanner
 * thread. Start and stop are synchronized, so at most one scanner exists and it is shut down when
 * the set empties. Each scan reads every key in each partition's scope through one driver access
 * and decodes it with TimerSchedule. Due timers go to a TimerTrigger, whose returned next time
 * decides whether the key is rewritten or deleted.
 */
package com.torneno.expr.server.environment.epex.timer;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactory;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The timer store on the driver: while partitions are started, a thread of its own scans their timers
 * every second and fires the due ones; a fired timer goes, or, when it recurs, waits for its next time.
 * A timer that fails to fire stays, to fire at the next scan. The thread ends when no partition is started.
 */
public class TimerStoreImpl implements TimerStore {
  private static final Logger LOG = Logger.getLogger(TimerStoreImpl.class);
  private static final long SCAN_INTERVAL_MS = 1000;

  private final DriverAccessFactory driverAccessFactory;
  private final TimerTriggerFactory timerTriggerFactory;
  private final EventConfigurationFactory eventConfigurationFactory;
  /**
   * Concurrent, because scan iterates it on the scanner thread while start and stop change it.
   */
  private final Set<Integer> partitions = ConcurrentHashMap.newKeySet();
  /**
   * Read and written only under this object's lock. Null while no partition is started.
   */
  private ScheduledExecutorService scanner;

  public TimerStoreImpl(DriverAccessFactory driverAccessFactory, TimerTriggerFactory timerTriggerFactory,
      EventConfigurationFactory eventConfigurationFactory) {
    this.driverAccessFactory = Objects.requireNonNull(driverAccessFactory);
    this.timerTriggerFactory = Objects.requireNonNull(timerTriggerFactory);
    this.eventConfigurationFactory = Objects.requireNonNull(eventConfigurationFactory);
  }

  @Override
  public synchronized void startTimers(int partition) {
    partitions.add(partition);
    if (scanner == null) {
      // A daemon thread, so a scanner still running does not keep the JVM alive.
      scanner = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "epex-timer-store");
        thread.setDaemon(true);
        return thread;
      });
      // The first scan runs at once. With a fixed delay, a slow scan pushes the next one back
      // rather than making scans pile up.
      scanner.scheduleWithFixedDelay(this::scan, 0, SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public synchronized void stopTimers(int partition) {
    partitions.remove(partition);
    if (partitions.isEmpty() && scanner != null) {
      // shutdownNow interrupts a scan in progress. A later startTimers creates a fresh scanner.
      scanner.shutdownNow();
      scanner = null;
    }
  }

  /** Fires the due timers of the started partitions. */
  void scan() {
    try {
      // One driver access per scan is shared by every partition and every fire in it.
      DriverAccess driverAccess = driverAccessFactory.create(false, false);
      // now is taken once per scan, so a timer due at 5000 fires in a scan whose now is 5400 but
      // not in one whose now is 4999. A timer that falls due mid-scan waits for the next scan.
      long now = System.currentTimeMillis();
      for (int partition : partitions) {
        for (DataProtocolKey key : driverAccess.queryAllKeysInScope(TimerSchedule.scopeOf(partition), Integer.MAX_VALUE)) {
          TimerSchedule schedule = TimerSchedule.fromValue(partition, key, driverAccess.selectValue(Type.MAP, key));
          // The partition is checked again because stopTimers may remove it while its keys are
          // being read. A key that fromValue cannot decode yields null and is skipped, not
          // deleted.
          if (schedule != null && schedule.timestampMs() <= now && partitions.contains(partition)) {
            fire(driverAccess, key, schedule);
          }
        }
      }
    } catch (RuntimeException e) {
      LOG.error("Could not scan the timers", e);
    }
  }

  private void fire(DriverAccess driverAccess, DataProtocolKey key, TimerSchedule schedule) {
    try {
      Optional<Long> next = timerTriggerFactory.create(schedule, eventConfigurationFactory, driverAccess).fire();
      if (next.isPresent()) {
        // A recurring timer is rewritten under the key that key() builds from the same partition
        // and event instance, with only its time changed.
        TimerSchedule nextSchedule = schedule.at(next.get());
        driverAccess.insertValue(nextSchedule.key(), Type.MAP, nextSchedule.toValue(), AnnotationList.valueOf(),
            DefaultSession.getDefaultSession());
      } else {
        // Removes the key that was scanned, since the timer does not recur or its event is no
        // longer active.
        driverAccess.deleteKeys(new DataProtocolKey[] {key}, DeleteConfig.IMMEDIATELY);
      }
    } catch (RuntimeException e) {
      // Catching per timer keeps one failing timer from stopping the rest of the scan. Its key is
      // left unchanged, so it is due again next time.
      LOG.error("Could not fire the timer of event instance [" + schedule.eventInstanceUuid() + "]; it fires at the next scan", e);
    }
  }
}
