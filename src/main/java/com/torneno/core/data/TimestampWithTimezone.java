package com.torneno.core.data;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.Objects;

/**
 * The storage of a date and time with its time zone: a K timestamp (epoch milliseconds as a double,
 * see {@code Cast}) and the zone it was taken in (UTC when none is given).
 */
public final class TimestampWithTimezone implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final ZoneId UTC = ZoneId.of("UTC");

  private final Double timestamp;
  private final ZoneId timeZone;

  public TimestampWithTimezone(Double timestamp) {
    this(timestamp, UTC);
  }

  public TimestampWithTimezone(Double timestamp, String timeZone) {
    // No zone name means UTC. An unknown or malformed id throws DateTimeException.
    this(timestamp, timeZone == null ? UTC : ZoneId.of(timeZone));
  }

  private TimestampWithTimezone(Double timestamp, ZoneId timeZone) {
    // A null timestamp fails here, at construction.
    this.timestamp = Objects.requireNonNull(timestamp);
    // This is never null, since the public constructors pass UTC or a parsed zone.
    this.timeZone = timeZone;
  }

  public ZoneId getTimeZone() {
    return timeZone;
  }

  public double doubleValue() {
    return timestamp;
  }

  @Override
  public boolean equals(Object o) {
    // Double.equals treats NaN as equal to itself and 0.0 as unlike -0.0. Zones compare by id, so
    // "UTC" and "Z" differ.
    return o instanceof TimestampWithTimezone other && other.timestamp.equals(timestamp)
        && other.timeZone.equals(timeZone);
  }

  @Override
  public int hashCode() {
    return Objects.hash(timestamp, timeZone);
  }

  @Override
  public String toString() {
    // The value rounds to the nearest millisecond: 1.6 with UTC shows as
    // 1970-01-01T00:00:00.002Z[UTC].
    return java.time.Instant.ofEpochMilli(Math.round(timestamp)).atZone(timeZone).toString();
  }
}
