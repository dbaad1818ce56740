package com.torneno.core.expr.portable.common;

import java.util.Locale;
import java.util.TimeZone;

/** Who evaluates, and in which locale and time zone: what casts and formatting read. */
public interface Session {
  /**
   * May be null: SessionImpl has no user and returns none.
   */
  String getUsername();

  Locale getLocale();

  TimeZone getTimeZone();
}
