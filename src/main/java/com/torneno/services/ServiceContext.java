package com.torneno.services;

import com.torneno.security.auth.SecurityContext;
import com.torneno.util.ImmutableTimeZone;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Whom a call of the product's services is made for: the user's name, and the locale, time zone
 * and calendar (ICU's calendar keyword; the Gregorian one in a context made with its locale) in which the user
 * reads dates and texts.
 */
public class ServiceContext implements SecurityContext {
  private static final String GREGORIAN_CALENDAR = "gregorian";

  private final String name;
  private Locale locale;
  private TimeZone timeZone = TimeZone.getTimeZone("GMT");
  private String calendarId;

  /** A user's context with no locale or calendar yet, which the factory sets to the site's. */
  public ServiceContext(String name) {
    this.name = name;
  }

  public ServiceContext(String name, Locale locale, TimeZone timeZone) {
    this.name = name;
    this.locale = locale;
    this.timeZone = timeZone;
    this.calendarId = GREGORIAN_CALENDAR;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean isSysAdmin() {
    return ServiceContextFactory.ADMINISTRATOR.equals(name);
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(ImmutableTimeZone timeZone) {
    this.timeZone = timeZone == null ? TimeZone.getTimeZone("GMT") : timeZone.toTimeZone();
  }

  public String getCalendarID() {
    return calendarId;
  }

  public void setCalendarID(String calendarId) {
    this.calendarId = calendarId;
  }

  /** Who the context is: its user. */
  public Identity getIdentity() {
    return () -> name;
  }

  /** The identity a context acts as. */
  public interface Identity {
    String getIdentity();
  }
}
