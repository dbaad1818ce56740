/*
 * Converts epoch milliseconds to the expression language's Double timestamp by delegating to Cast.
 */
package com.torneno.util;

import com.torneno.core.type.Cast;

/** Conversions to the language's timestamps. */
public final class DateTimeUtils {
  private DateTimeUtils() {}

  public static Double toKTimestamp(long epochMillis) {
    return Cast.toKTimestamp(epochMillis);
  }
}
