package com.torneno.core.util;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

/** Builds a {@link Record} of a record type field by field. */
public final class FluentRecord {
  private final Type<Record> type;
  private final Object[] values;

  private FluentRecord(Type<Record> type) {
    this.type = type;
    // One slot per field, null until the field is put.
    this.values = new Object[type.getFieldNames().length];
  }

  public static FluentRecord create(Type type) {
    return new FluentRecord(type);
  }

  /** Sets the field's storage; a number is kept as the field type's kind of number. */
  public FluentRecord put(String fieldName, Object value) {
    int index = type.getFieldIndex(fieldName);
    if (index < 0) {
      throw new IllegalArgumentException("The type " + type + " has no field " + fieldName);
    }
    Class<?> storageClass = type.getFieldType(index).getStorageClass();
    // A number for an Integer field is narrowed: 5L becomes 5, and 2.9 becomes 2.
    if (value instanceof Number && storageClass == Integer.class) {
      value = ((Number) value).intValue();
    } else if (value instanceof Number && storageClass == Double.class) {
      value = ((Number) value).doubleValue();
    }
    // Putting a field again replaces its earlier value.
    values[index] = value;
    return this;
  }

  public Record toRecord() {
    // Cloned so that later puts do not change records already built.
    return new Record(type, values.clone());
  }
}
