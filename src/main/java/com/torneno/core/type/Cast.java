package com.torneno.core.type;

import java.sql.Timestamp;

/** Conversions between the language's timestamps ("K timestamps", epoch milliseconds as a double) and Java's. */
public final class Cast {
  private Cast() {}

  public static Double toKTimestamp(long epochMillis) {
    // Exact for epoch milliseconds up to 2^53 in magnitude.
    return (double) epochMillis;
  }

  /** The K timestamp of a Java date or timestamp; null for none. */
  public static Double toKTimestamp(java.util.Date date) {
    return date == null ? null : toKTimestamp(date.getTime());
  }

  public static long toJavaTimestamp(double kTimestamp) {
    // Rounds to the nearest millisecond, so 1.5 gives 2. Values beyond the long range clamp to its
    // limits.
    return Math.round(kTimestamp);
  }

  public static Timestamp toTimestamp(double kTimestamp) {
    return new Timestamp(toJavaTimestamp(kTimestamp));
  }
}
