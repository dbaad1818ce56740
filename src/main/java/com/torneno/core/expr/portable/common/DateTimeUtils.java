package com.torneno.core.expr.portable.common;

import com.torneno.core.type.Cast;

import java.sql.Timestamp;

/** Conversions of the language's timestamps (epoch milliseconds as a double, see {@link Cast}). */
public final class DateTimeUtils {
  private DateTimeUtils() {}

  /** The Java timestamp of the language's timestamp, to the millisecond. */
  public static Timestamp toJavaUnroundedTimestamp(Double timestamp) {
    // Null passes through as null, so callers need not check before converting.
    return timestamp == null ? null : Cast.toTimestamp(timestamp);
  }
}
