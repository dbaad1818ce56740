package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

/** Fills an error code's text with its arguments in a locale. */
public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale == null ? Locale.getDefault() : locale;
  }

  public String format(String message, Object... args) {
    // Apostrophes are doubled so that MessageFormat prints them as written instead of starting
    // quoted text.
    return new MessageFormat(message.replace("'", "''"), locale).format(args);
  }
}
