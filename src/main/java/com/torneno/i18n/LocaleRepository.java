package com.torneno.i18n;

import java.util.Locale;

/** The locales of their names ({@code en_US} or {@code en-US}). */
public final class LocaleRepository {
  private LocaleRepository() {}

  /** The locale of the name, or null when there is none. */
  public static Locale getLocale(String name) {
    if (name == null || name.isEmpty()) {
      return null;
    }
    // forLanguageTag reads only hyphenated tags, so "en_US" is passed as "en-US".
    return Locale.forLanguageTag(name.replace('_', '-'));
  }
}
