package com.torneno.core;

import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/** Operations on values: selecting and updating the items at indices. */
public final class Data {
  private Data() {}

  /** A copy of the value with the item at the indices replaced by the new value (lists grow as needed). */
  public static Value update(Value value, Value[] indices, Value newValue, Session session) {
    // A null value is treated as the language's null, not as an error.
    return (value == null ? Value.getNull() : value).update(indices, newValue, UpdateMode.EPEX, session);
  }

  /** The item of the value at the indices, or the default when there is none. */
  public static Value select(Value value, Value[] indices, Value defaultValue, Session session) {
    if (value == null) {
      return defaultValue;
    }
    Value selected = value.select(indices, session);
    // A selected item that is null also gives the default, not only a missing one.
    return Value.isNull(selected) ? defaultValue : selected;
  }
}
