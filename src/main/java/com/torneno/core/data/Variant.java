package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

/** A value of any type, kept as an item of a list of variants or as a variant value. */
@SuppressWarnings("rawtypes")
public class Variant extends Value {
  private static final long serialVersionUID = 1L;

  private final Value<?> held;

  public Variant(Value<?> held) {
    // Taking held's type and storage makes the variant read as the held value.
    super((com.torneno.core.expr.portable.Type) held.getType(), held.getValue());
    // Storing held's runtime value means a variant of a variant keeps the inner value, not another
    // wrapper.
    this.held = held.getRuntimeValue();
  }

  @Override
  public Value<?> getRuntimeValue() {
    return held;
  }
}
