package com.torneno.core.op;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;

/** Casts storage of one type to another. */
public final class TypeCast {
  private TypeCast() {}

  /** The storage converted from the type to the target type. */
  public static Object cast(Type target, Type from, Object storage, Session session) {
    // The storage is wrapped as a value of the source type before the target type casts it.
    return target.cast(from.valueOf(storage), session).getValue();
  }
}
