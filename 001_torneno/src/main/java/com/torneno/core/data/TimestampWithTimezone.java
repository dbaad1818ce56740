package com.torneno.core.data;

import java.io.Serializable;
import java.util.Objects;

/** A date and time (as the language keeps timestamps) with the id of its time zone. */
public final class TimestampWithTimezone implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Double timestamp;
  private final String timeZoneId;

  public TimestampWithTimezone(Double timestamp) {
    this(timestamp, "GMT");
  }

  public TimestampWithTimezone(Double timestamp, String timeZoneId) {
    this.timestamp = timestamp;
    this.timeZoneId = timeZoneId;
  }

  public Double getTimestamp() {
    return timestamp;
  }

  public String getTimeZoneId() {
    return timeZoneId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimestampWithTimezone other && Objects.equals(other.timestamp, timestamp)
        && Objects.equals(other.timeZoneId, timeZoneId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(timestamp, timeZoneId);
  }

  @Override
  public String toString() {
    return timestamp + " " + timeZoneId;
  }
}
