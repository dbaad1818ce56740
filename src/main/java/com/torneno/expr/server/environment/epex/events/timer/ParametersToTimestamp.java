package com.torneno.expr.server.environment.epex.events.timer;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * When a timer fires, from its parameters: {@code delayTimeInSeconds} after now, or at the timestamp
 * {@code delayUntil}. The event's type map records which one it was.
 */
public final class ParametersToTimestamp {
  public static final String DELAY_TIME_IN_SECONDS = "delayTimeInSeconds";
  public static final String DELAY_UNTIL = "delayUntil";
  public static final String DELAY_UNTIL_EXPRESSION = "delayUntilExpression";

  private ParametersToTimestamp() {}

  /** The time the timer fires; empty when its parameters give none. */
  public static Optional<Date> calculateDelayAndPopulateTypeMap(ImmutableDictionary params, Map<String, Value> eventTypeMap) {
    if (params == null) {
      return Optional.empty();
    }
    // A delay in seconds wins over delayUntil when both are given.
    Value delayInSeconds = params.get(DELAY_TIME_IN_SECONDS);
    if (!Value.isNull(delayInSeconds)) {
      int seconds = (Integer) Type.INTEGER.castStorage(delayInSeconds, DefaultSession.getDefaultSession());
      eventTypeMap.put(DELAY_TIME_IN_SECONDS, Type.INTEGER.valueOf(seconds));
      // Multiplied as a long so large delays don't overflow an int: 3,000,000 seconds give
      // 3,000,000,000 milliseconds.
      return Optional.of(new Date(System.currentTimeMillis() + seconds * 1000L));
    }
    Value delayUntil = params.get(DELAY_UNTIL);
    if (!Value.isNull(delayUntil)) {
      Double timestamp = (Double) Type.TIMESTAMP.castStorage(delayUntil, DefaultSession.getDefaultSession());
      // Only a flag is recorded, not the timestamp itself.
      eventTypeMap.put(DELAY_UNTIL_EXPRESSION, Value.TRUE);
      // Cast turns the stored timestamp form into the milliseconds a Date takes.
      return Optional.of(new Date(Cast.toJavaTimestamp(timestamp)));
    }
    return Optional.empty();
  }
}
