package com.torneno.expr.server.environment.epex.timer;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.type.Cast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A timer waiting in the driver: the event instance it fires, when, and the key of the event's
 * configuration. A partition's timers are kept in a scope of their own, one key per event instance.
 */
public record TimerSchedule(int partition, String eventInstanceUuid, long timestampMs, DataProtocolKey eventConfigurationKey) {
  private static final String KEY_PREFIX = "timer_";
  private static final String TIMESTAMP = "timestamp";
  private static final String EVENT_CONFIGURATION_KEY = "eventConfigurationKey";

  /** The scope that holds the timers of the partition. */
  public static String scopeOf(int partition) {
    // Name-based uuid, so a partition always maps to the same scope on every node and after
    // restarts. For example, partition 3 is hashed from "epex.timers.partition.3".
    return UUID.nameUUIDFromBytes(("epex.timers.partition." + partition).getBytes(StandardCharsets.UTF_8)).toString();
  }

  public DataProtocolKey key() {
    // The key depends only on partition and event instance. A rescheduled timer of the same
    // instance has the same key.
    return DataProtocolKey.empty().setScope(scopeOf(partition)).setBase(new Id(Domain.EVENT, KEY_PREFIX + eventInstanceUuid));
  }

  /** The same timer at another time. */
  public TimerSchedule at(long otherTimestampMs) {
    return new TimerSchedule(partition, eventInstanceUuid, otherTimestampMs, eventConfigurationKey);
  }

  public Value<ImmutableDictionary> toValue() {
    return Type.MAP.valueOf(ImmutableDictionary.of(
        TIMESTAMP, Type.TIMESTAMP.valueOf(Cast.toKTimestamp(timestampMs)),
        EVENT_CONFIGURATION_KEY, Type.STRING.valueOf(eventConfigurationKey.toString())));
  }

  /** The timer stored under the key of the partition's scope, or null when the key holds none. */
  public static TimerSchedule fromValue(int partition, DataProtocolKey key, Value<ImmutableDictionary> value) {
    // A null value, or a key with no base, holds no timer.
    if (Value.isNull(value) || key.getBase() == null) {
      return null;
    }
    String base = new Id(key.getBase()).getOriginalKey();
    // Keys of the scope without the "timer_" prefix are not timers and are skipped.
    if (!base.startsWith(KEY_PREFIX)) {
      return null;
    }
    ImmutableDictionary map = value.getValue();
    Value<?> timestamp = map.getValue(TIMESTAMP);
    Value<?> eventConfigurationKey = map.getValue(EVENT_CONFIGURATION_KEY);
    // A stored map missing either field gives no timer rather than a partial one.
    if (Value.isNull(timestamp) || Value.isNull(eventConfigurationKey)) {
      return null;
    }
    // The event instance uuid is the base with the prefix stripped: "timer_abc" gives "abc".
    return new TimerSchedule(partition, base.substring(KEY_PREFIX.length()),
        Cast.toJavaTimestamp((Double) timestamp.getValue()), DataProtocolKey.fromString((String) eventConfigurationKey.getValue()));
  }
}
