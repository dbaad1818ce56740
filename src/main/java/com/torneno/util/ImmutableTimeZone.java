package com.torneno.util;

import java.io.Serializable;
import java.util.TimeZone;

/** A time zone that cannot change (Java's {@link TimeZone} can). */
public final class ImmutableTimeZone implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String id;

  private ImmutableTimeZone(String id) {
    this.id = id;
  }

  public static ImmutableTimeZone of(TimeZone timeZone) {
    return new ImmutableTimeZone(timeZone.getID());
  }

  /** The time zone of the id, or GMT when the id names none. */
  public static ImmutableTimeZone getTimeZoneOrGMT(String id) {
    // TimeZone.getTimeZone returns GMT for an unknown id, so the stored id is "GMT", not the one
    // given.
    return new ImmutableTimeZone(TimeZone.getTimeZone(id).getID());
  }

  public String getID() {
    return id;
  }

  public TimeZone toTimeZone() {
    // Only the id is kept, so changes to a returned zone never reach this object.
    return TimeZone.getTimeZone(id);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ImmutableTimeZone other && other.id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
