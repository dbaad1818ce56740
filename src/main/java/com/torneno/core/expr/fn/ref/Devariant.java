package com.torneno.core.expr.fn.ref;

import com.torneno.core.expr.portable.Value;

/** Takes a value out of the variant that holds it. */
public final class Devariant {
  private Devariant() {}

  /** The value a variant holds, or the value itself when it is none; null stays null. */
  public static Value devariant(Value value) {
    // A null argument returns null without any call on it.
    return value == null ? null : value.getRuntimeValue();
  }
}
