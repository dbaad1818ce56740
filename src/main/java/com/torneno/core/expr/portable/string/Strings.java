package com.torneno.core.expr.portable.string;

/** Helpers for text. */
public final class Strings {
  private Strings() {}

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }

  /** Whether the text is null, empty or only white space. */
  public static boolean isBlank(String s) {
    // Unlike isNullOrEmpty, text of only spaces or tabs counts as blank.
    return s == null || s.isBlank();
  }
}
