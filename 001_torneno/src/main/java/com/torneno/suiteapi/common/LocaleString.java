package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** A text in several locales, such as a process name; its encoded form is {@code tag=text} pairs joined by {@code |}. */
public final class LocaleString implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<Locale, String> texts;

  public LocaleString(Map<Locale, String> texts) {
    this.texts = new LinkedHashMap<>(texts);
  }

  /** The text of the locale, else of its language, else the first one. */
  public String get(Locale locale) {
    String text = texts.get(locale);
    if (text == null) {
      text = texts.get(Locale.forLanguageTag(locale.getLanguage()));
    }
    return text != null || texts.isEmpty() ? text : texts.values().iterator().next();
  }

  public String toEncodedString() {
    return texts.entrySet().stream().map(e -> e.getKey().toLanguageTag() + "=" + e.getValue().replace("|", "||"))
        .collect(Collectors.joining("|"));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocaleString other && other.texts.equals(texts);
  }

  @Override
  public int hashCode() {
    return texts.hashCode();
  }

  @Override
  public String toString() {
    return toEncodedString();
  }
}
