package com.torneno.core.expr.portable.common;

import com.torneno.util.ImmutableTimeZone;

import java.util.Locale;
import java.util.TimeZone;

/** A session of a locale and time zone, with no user of its own. */
public class SessionImpl implements Session {
  private final Locale locale;
  private final TimeZone timeZone;

  public SessionImpl(Locale locale, TimeZone timeZone) {
    this.locale = locale;
    this.timeZone = timeZone;
  }

  public SessionImpl(Locale locale, ImmutableTimeZone timeZone) {
    // A null time zone stays null instead of being converted, so both constructors accept null.
    this(locale, timeZone == null ? null : timeZone.toTimeZone());
  }

  @Override
  public String getUsername() {
    // Always null, since this session stands for no user.
    return null;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }
}
