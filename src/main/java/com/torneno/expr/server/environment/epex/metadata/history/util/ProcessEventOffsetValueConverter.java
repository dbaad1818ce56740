/*
 * Moves a ProcessEventOffset in and out of a string Value holding its JSON text. A null offset
 * becomes a typed null string, and a null Value maps back to null.
 */
package com.torneno.expr.server.environment.epex.metadata.history.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.epex.queryservice.ProcessEventOffset;

public final class ProcessEventOffsetValueConverter {

  private ProcessEventOffsetValueConverter() {}

  public static Value<String> offsetAsValue(ProcessEventOffset offset) {
    if (offset == null) {
      return Type.STRING.nullValue();
    }
    return Type.STRING.valueOf(offset.toJson());
  }

  public static ProcessEventOffset offsetFromValue(Value<String> value) {
    if (Value.isNull(value)) {
      return null;
    }
    return ProcessEventOffset.ofJson(value.getValue());
  }
}
