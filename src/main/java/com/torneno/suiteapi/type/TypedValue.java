package com.torneno.suiteapi.type;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/** A value of the server's Expression API: the id of its type and its value. */
public class TypedValue implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Long instanceType;
  private final Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }

  /** Equal when of the same type with equal values (arrays compared by their elements). */
  @Override
  public boolean equals(Object o) {
    // deepEquals compares arrays by content: two TypedValues of type 103, each holding new
    // String[]{"a"}, are equal.
    return o instanceof TypedValue other && Objects.equals(instanceType, other.instanceType)
        && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    // The value is wrapped in an array so that deepHashCode hashes array contents too, which
    // matches equals.
    return 31 * Objects.hashCode(instanceType) + Arrays.deepHashCode(new Object[] {value});
  }
}
