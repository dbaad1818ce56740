package com.torneno.expr.server.environment.epex.timer.recurrence;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Date;
import java.util.Optional;

/**
 * The next time a recurring timer fires: its interval after the time it last fired ({@code delayUntil}
 * of its event type map); empty when it does not recur or that time is past its end.
 */
public final class RecurrenceToTimestamp {
  private RecurrenceToTimestamp() {}

  public static Optional<Date> recurrenceToTimestamp(ImmutableDictionary eventTypeMap) {
    Value recurring = eventTypeMap.getValue("recurring");
    Value interval = eventTypeMap.getValue("recurrenceIntervalSeconds");
    Value delayUntil = eventTypeMap.getValue("delayUntil");
    if (Value.isNull(recurring) || !recurring.booleanValue() || Value.isNull(interval) || Value.isNull(delayUntil)) {
      return Optional.empty();
    }
    // The interval is in seconds and is multiplied as a long. For example, delayUntil at 10,000 ms
    // with interval 60 gives 70,000 ms.
    long next = Cast.toJavaTimestamp((Double) delayUntil.getValue()) + ((Integer) interval.getValue()) * 1000L;
    Value endTime = eventTypeMap.getValue("recurrenceEndTime");
    // Only a time strictly after the end stops the recurrence. A next time equal to the end still
    // fires.
    if (!Value.isNull(endTime) && next > Cast.toJavaTimestamp((Double) endTime.getValue())) {
      return Optional.empty();
    }
    return Optional.of(new Date(next));
  }
}
