package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Whom a call of the product's services is made for: the user's name, and the locale, time zone
 * and calendar in which the user reads dates and texts.
 */
public class ServiceContext {
  private static final String GREGORIAN_CALENDAR = "gregorian";

  private final String name;
  private final Locale locale;
  private final TimeZone timeZone;

  public ServiceContext(String name, Locale locale, TimeZone timeZone) {
    this.name = name;
    this.locale = locale;
    this.timeZone = timeZone;
  }

  public String getName() {
    return name;
  }

  public Locale getLocale() {
    return locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  /** The calendar of the user's dates (ICU's calendar keyword): the Gregorian one, the only one users here have. */
  public String getCalendarID() {
    return GREGORIAN_CALENDAR;
  }
}
