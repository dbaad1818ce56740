package com.torneno.core.expr.portable;

import com.torneno.core.data.DefaultSession;

import java.io.Serializable;
import java.lang.reflect.Array;

/** A value of the expression language: a {@link Type} and the storage that type keeps. */
public class Value<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, 1);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, 0);

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  /** The number of items of a list (none when null), or 1 for a single value. */
  public int getLength() {
    return !type.isListType() ? 1 : value == null ? 0 : Array.getLength(value);
  }

  /** The value as a boolean: false when null. */
  public boolean booleanValue() {
    Integer b = Type.BOOLEAN.cast(this, DefaultSession.getDefaultSession()).getValue();
    return b != null && b != 0;
  }

  public static boolean isNull(Value<?> value) {
    return value == null || value.getRuntimeValue().isNull();
  }

  /** The value that this one stands for: itself, or what a variant holds. */
  public Value<?> getRuntimeValue() {
    return this;
  }

  public Value<?> dereference() {
    return getRuntimeValue();
  }

  @Override
  public String toString() {
    return type.format(value);
  }
}
