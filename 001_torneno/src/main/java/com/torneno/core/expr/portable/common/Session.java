package com.torneno.core.expr.portable.common;

import java.util.Locale;

/** Who evaluates, and in which locale: what casts and formatting read. */
public interface Session {
  String getUsername();

  Locale getLocale();
}
