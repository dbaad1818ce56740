package com.torneno.expr.server.environment.epex.timer;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactory;
import com.torneno.expr.server.environment.epex.events.EventConfigurationImpl;
import com.torneno.expr.server.environment.epex.timer.recurrence.RecurrenceToTimestamp;

import java.util.Date;
import java.util.Optional;

/**
 * Fires a due timer: reads its event's configuration, and when the event is still active (its process
 * runs and the event was not stopped) requests the event's trigger, the continuation of the actor that
 * awaits it, with the event's key and a token that stays the same if the timer fires twice.
 */
public class TimerTrigger {
  static final String EVENT_CONFIG_DATA_PROTOCOL_KEY = "eventConfigDataProtocolKey";
  static final String TOKEN = "token";

  private final TimerSchedule schedule;
  private final EventConfigurationFactory eventConfigurationFactory;
  private final DriverAccess driverAccess;

  TimerTrigger(TimerSchedule schedule, EventConfigurationFactory eventConfigurationFactory, DriverAccess driverAccess) {
    this.schedule = schedule;
    this.eventConfigurationFactory = eventConfigurationFactory;
    this.driverAccess = driverAccess;
  }

  /** Fires the timer; returns when it fires next, when it recurs. */
  public Optional<Long> fire() {
    // With no stored configuration the event is gone, so the timer ends and does not recur.
    Value<Record> stored = driverAccess.selectValue(Type.EVENT_CONFIGURATION, schedule.eventConfigurationKey());
    if (Value.isNull(stored)) {
      return Optional.empty();
    }
    EventConfiguration eventConfiguration = eventConfigurationFactory.create(stored);
    // An inactive event, or a configuration of another kind, ends the timer without a trigger and
    // without a next time.
    if (!(eventConfiguration instanceof EventConfigurationImpl event) || !event.isEventActive()) {
      return Optional.empty();
    }
    // Built from the scheduled time, not the firing time, so a retry after a failed fire sends the
    // same token. For example, instance "u" scheduled at 5000 gives "u@5000".
    String token = schedule.eventInstanceUuid() + "@" + schedule.timestampMs();
    ImmutableDictionary msgProperties = ImmutableDictionary.of(
        EVENT_CONFIG_DATA_PROTOCOL_KEY, Type.STRING.valueOf(schedule.eventConfigurationKey().toString()),
        TOKEN, Type.STRING.valueOf(token));
    event.requestTrigger(msgProperties, token);
    // delayUntil is set to the scheduled time, so a late scan does not shift the recurrence. It
    // steps from 5000, not from when the scan ran.
    ImmutableDictionary firedTypeMap = event.getEventTypeMap()
        .set("delayUntil", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(schedule.timestampMs())));
    return RecurrenceToTimestamp.recurrenceToTimestamp(firedTypeMap).map(Date::getTime);
  }
}
