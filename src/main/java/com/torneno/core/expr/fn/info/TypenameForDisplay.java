package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;

import java.util.Locale;

/** The names of types as messages show them to users. */
public final class TypenameForDisplay {
  private TypenameForDisplay() {}

  /** The type's display name; the types' names are held in English only. */
  public static String typeToString(Type type, Locale locale) {
    // The locale is not used: every locale gets the type's own name.
    return type.getTypeName();
  }
}
