/*
 * Converts between the engines' typed values, which carry a numeric type id, and the language's
 * values, finding the type by that id.
 */
package com.torneno.core;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

/** Conversions between the language's values and the typed values of the product's engines. */
public final class API {
  private API() {}

  public static Value typedValueToValue(TypedValue typedValue) {
    // An id that maps to no type fails here with IllegalArgumentException instead of yielding a
    // null value.
    Type type = Type.getType(typedValue.getInstanceType().intValue());
    if (type == null) {
      throw new IllegalArgumentException("Unknown type " + typedValue.getInstanceType());
    }
    return type.valueOf(typedValue.getValue());
  }

  public static PortableTypedValue valueToTypedValue(Value value) {
    // Both the type id and the payload come from the runtime value, so they always describe the
    // same value.
    Value runtime = value.getRuntimeValue();
    return new PortableTypedValue((long) runtime.getType().getTypeId(), runtime.getValue());
  }
}
