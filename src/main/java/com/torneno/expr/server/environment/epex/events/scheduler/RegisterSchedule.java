package com.torneno.expr.server.environment.epex.events.scheduler;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.timer.TimerSchedule;

/** Schedules a registered event: stores its timer, with the process's data, for the timer store to fire. */
public final class RegisterSchedule {
  private RegisterSchedule() {}

  /**
   * Stores, through the process's driver access (so it is committed with the process's transaction),
   * when the event instance of the configuration at the key fires, under the partition.
   */
  public static void storeSchedule(DriverAccess driverAccess, long scheduleTimestampMs, int partition,
      DataProtocolKey eventConfigurationKey, String eventInstanceUuid, Session session) {
    // The schedule records the instance uuid and the configuration's key alongside the fire time,
    // under the given partition.
    TimerSchedule schedule = new TimerSchedule(partition, eventInstanceUuid, scheduleTimestampMs, eventConfigurationKey);
    // Stored as a map value with the given session; each call inserts, nothing here updates an
    // earlier schedule.
    driverAccess.insertValue(schedule.key(), Type.MAP, schedule.toValue(), AnnotationList.valueOf(), session);
  }
}
