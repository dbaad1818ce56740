package com.torneno.core.type;

import java.sql.Timestamp;

/** Conversions between the language's timestamps ("K timestamps", epoch milliseconds as a double) and Java's. */
public final class Cast {
  private Cast() {}

  public static Double toKTimestamp(long epochMillis) {
    return (double) epochMillis;
  }

  public static long toJavaTimestamp(double kTimestamp) {
    return Math.round(kTimestamp);
  }

  public static Timestamp toTimestamp(double kTimestamp) {
    return new Timestamp(toJavaTimestamp(kTimestamp));
  }
}
