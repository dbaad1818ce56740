package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/** A value of a record type: the storage of each of the type's fields, in the type's order. */
public class Record implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Type<Record> type;
  private final Object[] values;

  /**
   * The array is kept, not copied. A caller passing its own array must not change it afterwards.
   */
  public Record(Type type, Object... values) {
    this.type = type;
    this.values = values;
  }

  public Type<Record> getType() {
    return type;
  }

  public Object getAtIndex(int index) {
    // This is the raw storage, not a Value.
    return values[index];
  }

  /** The value of the field at the index. */
  public Value getValueAtIndex(int index) {
    // The field's type turns the storage into a Value. An index outside the fields throws.
    return ((Type<Object>) type.getFieldType(index)).valueOf(values[index]);
  }

  public int size() {
    return values.length;
  }

  /** The field's value, or null when the type has no such field. */
  public Value getValue(String fieldName) {
    int index = type.getFieldIndex(fieldName);
    // A negative index means the type has no such field.
    return index < 0 ? null : ((Type<Object>) type.getFieldType(index)).valueOf(values[index]);
  }

  /** A copy of the record with the field set to the value's storage. */
  public Record set(String fieldName, Value value) {
    // The clone leaves this record unchanged.
    Object[] copy = values.clone();
    // An unknown field gives a negative index and throws here, unlike getValue's null. A null
    // value stores null.
    copy[type.getFieldIndex(fieldName)] = value == null ? null : value.getValue();
    return new Record(type, copy);
  }

  @Override
  public String toString() {
    return type.valueOf(this).toString();
  }
}
