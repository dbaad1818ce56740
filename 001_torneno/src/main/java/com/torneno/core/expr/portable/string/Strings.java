package com.torneno.core.expr.portable.string;

/** Text helpers of the portable values. */
public final class Strings {
  private Strings() {}

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
