package com.torneno.core.data;

import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.TimeZone;

/** A session of a given user, locale and time zone (UTC when not given); the default one is the system's, in the root locale. */
public class DefaultSession implements Session {
  /**
   * The shared default has no user, the root locale and UTC.
   */
  private static final DefaultSession DEFAULT = new DefaultSession(null, Locale.ROOT);

  private final String username;
  private final Locale locale;
  private final TimeZone timeZone;

  /**
   * Without a zone, the session runs in UTC, not the JVM's default zone.
   */
  public DefaultSession(String username, Locale locale) {
    this(username, locale, TimeZone.getTimeZone("UTC"));
  }

  /**
   * Nothing is checked for null. Each argument is kept as given.
   */
  public DefaultSession(String username, Locale locale, TimeZone timeZone) {
    this.username = username;
    this.locale = locale;
    this.timeZone = timeZone;
  }

  public static DefaultSession getDefaultSession() {
    return DEFAULT;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }
}
