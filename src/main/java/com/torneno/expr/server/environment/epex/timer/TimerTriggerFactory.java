/*
 * Each call wraps its three arguments in a new TimerTrigger; the factory keeps no state between
 * calls.
 */
package com.torneno.expr.server.environment.epex.timer;

import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactory;

/** Makes the triggers of due timers. */
public class TimerTriggerFactory {
  /**
   * The arguments go to the TimerTrigger constructor unchanged and in the same order.
   */
  public TimerTrigger create(TimerSchedule schedule, EventConfigurationFactory eventConfigurationFactory,
      DriverAccess driverAccess) {
    return new TimerTrigger(schedule, eventConfigurationFactory, driverAccess);
  }
}
