/*
 * Copies a timer's recurrence settings from its parameters into the event's type map. The interval
 * is stored as an integer and the end time as a timestamp. Nothing is written unless recurring is
 * true and an interval is given.
 */
package com.torneno.expr.server.environment.epex.events.timer;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Whether a timer recurs, from its parameters: {@code recurring}, every {@code recurrenceIntervalSeconds},
 * until the optional timestamp {@code recurrenceEndTime}. The event's type map keeps them.
 */
public final class ParametersToRecurrence {
  public static final String RECURRING = "recurring";
  public static final String RECURRENCE_INTERVAL_SECONDS = "recurrenceIntervalSeconds";
  public static final String RECURRENCE_END_TIME = "recurrenceEndTime";

  private ParametersToRecurrence() {}

  public static void getRecurrenceParamsAndPopulateTypeMap(ImmutableDictionary params, Map<String, Value> eventTypeMap) {
    if (params == null) {
      return;
    }
    Value recurring = params.get(RECURRING);
    // A missing or false flag leaves the map untouched.
    if (Value.isNull(recurring) || !recurring.booleanValue()) {
      return;
    }
    Value interval = params.get(RECURRENCE_INTERVAL_SECONDS);
    // A recurring flag without an interval also writes nothing, so the map never holds RECURRING
    // on its own.
    if (Value.isNull(interval)) {
      return;
    }
    eventTypeMap.put(RECURRING, Value.TRUE);
    eventTypeMap.put(RECURRENCE_INTERVAL_SECONDS,
        Type.INTEGER.valueOf((Integer) Type.INTEGER.castStorage(interval, DefaultSession.getDefaultSession())));
    Value endTime = params.get(RECURRENCE_END_TIME);
    // The end time is optional; without it, no end key is written.
    if (!Value.isNull(endTime)) {
      eventTypeMap.put(RECURRENCE_END_TIME,
          Type.TIMESTAMP.valueOf((Double) Type.TIMESTAMP.castStorage(endTime, DefaultSession.getDefaultSession())));
    }
  }
}
