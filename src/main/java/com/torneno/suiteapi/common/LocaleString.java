package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A text in several locales, such as a process name; its encoded form is {@code tag=text} pairs joined by {@code |}.
 * It may also hold a text of no locale (kept under the root locale), which is what it prints when it has no other.
 */
public final class LocaleString implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<Locale, String> texts;

  public LocaleString() {
    this.texts = new LinkedHashMap<>();
  }

  public LocaleString(Map<Locale, String> texts) {
    // A copy in the given map's order. Later changes to that map do not reach it.
    this.texts = new LinkedHashMap<>(texts);
  }

  public void put(Locale locale, String text) {
    texts.put(locale, text);
  }

  /** Sets the text of the locale of the language tag. */
  public void put(String languageTag, String text) {
    put(Locale.forLanguageTag(languageTag), text);
  }

  /** Sets the text of no locale. */
  public void put(String text) {
    texts.put(Locale.ROOT, text);
  }

  /** The locales that have a text (not the root one of the text of no locale). */
  public Set<Locale> getLocales() {
    Set<Locale> locales = new LinkedHashSet<>(texts.keySet());
    // The root entry stays in the map, so the text of no locale still counts for get's fallback
    // and for equals.
    locales.remove(Locale.ROOT);
    return locales;
  }

  /** Whether it holds no text that is not empty. */
  public boolean isNullOrEmpty() {
    // Also true when it holds no texts at all.
    return texts.values().stream().allMatch(text -> text == null || text.isEmpty());
  }

  /** The text of the locale, else of its language, else the first one. */
  public String get(Locale locale) {
    // Example: asked for fr-CA with only fr set, this gives the fr text. With neither set, it
    // gives the first text put.
    String text = texts.get(locale);
    if (text == null) {
      text = texts.get(Locale.forLanguageTag(locale.getLanguage()));
    }
    return text != null || texts.isEmpty() ? text : texts.values().iterator().next();
  }

  /** The texts by locale (the root locale for the text of no locale). */
  public Map<Locale, String> asMap() {
    return java.util.Collections.unmodifiableMap(texts);
  }

  public String toEncodedString() {
    // Null texts are left out, the text of no locale goes under "und", and a | in a text is
    // doubled. Example: en "A|B" encodes as en=A||B.
    return texts.entrySet().stream().filter(e -> e.getValue() != null)
        .map(e -> e.getKey().toLanguageTag() + "=" + e.getValue().replace("|", "||"))
        .collect(Collectors.joining("|"));
  }

  @Override
  public boolean equals(Object o) {
    // Maps with the same entries are equal whatever order the texts were put in.
    return o instanceof LocaleString other && other.texts.equals(texts);
  }

  @Override
  public int hashCode() {
    return texts.hashCode();
  }

  @Override
  public String toString() {
    // A text of no locale alone prints as itself. Anything else prints in the encoded form.
    return getLocales().isEmpty() && texts.containsKey(Locale.ROOT) ? texts.get(Locale.ROOT) : toEncodedString();
  }
}
