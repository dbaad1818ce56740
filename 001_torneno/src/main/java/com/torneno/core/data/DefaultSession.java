package com.torneno.core.data;

import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.TimeZone;

/** A session of a given user and locale; the default one is the system's, in the root locale. */
public class DefaultSession implements Session {
  private static final DefaultSession DEFAULT = new DefaultSession(null, Locale.ROOT);

  private final String username;
  private final Locale locale;

  public DefaultSession(String username, Locale locale) {
    this.username = username;
    this.locale = locale;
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

  /** The session's time zone: the system's, GMT. */
  public TimeZone getTimeZone() {
    return TimeZone.getTimeZone("GMT");
  }
}
