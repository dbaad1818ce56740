package com.torneno.core.expr.portable;

import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.annotations.ActorAnnotation;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.common.Session;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/** A value of the expression language: a {@link Type} and the storage that type keeps. */
public class Value<T> implements Serializable, Comparable<Value<?>> {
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

  /** The null value. */
  public static Value getNull() {
    return Type.NULL.nullValue();
  }

  /** The value of a record. */
  public static Value<Record> valueOf(Record record) {
    return record.getType().valueOf(record);
  }

  /** The number the value holds, as an int. */
  public int intValue() {
    return ((Number) getRuntimeValue().getValue()).intValue();
  }

  /** The number the value holds, as a long. */
  public long longValue() {
    return ((Number) getRuntimeValue().getValue()).longValue();
  }

  /** The id of the value's type, as the product's typed values hold it. */
  public Long getLongType() {
    return (long) getRuntimeValue().getType().getTypeId();
  }

  /** This value assigned to the name (at the indices) by the operator, with the statement's annotations. */
  public Assignment assign(AnnotationList annotations, Id id, Lex.Token operator, Value[] indices) {
    return new Assignment(this.getRuntimeValue(), annotations, id, operator, indices);
  }

  public static boolean isNull(Value<?> value) {
    return value == null || value.getRuntimeValue().isNull();
  }

  /** The value that this one stands for: itself, or what a variant holds. */
  public Value<?> getRuntimeValue() {
    return type == Type.VARIANT && value instanceof Value<?> held ? held.getRuntimeValue() : this;
  }

  public Value<?> dereference() {
    return getRuntimeValue();
  }

  /** The number the value holds, as a double. */
  public double doubleValue() {
    return ((Number) getRuntimeValue().getValue()).doubleValue();
  }

  /** The value as JSON, with the types of the variants it holds: what {@link Type#fromJson} reads. */
  public String toJson(JsonContext context) {
    return context.toJson(type, value);
  }

  public String toJson() {
    return toJson(JsonContext.DEFAULT);
  }

  /** An estimate of the memory the value takes, in bytes. */
  public long getMemoryWeight() {
    return 16L + 2L * toJson(JsonContext.DEFAULT).length();
  }

  /** The item at the indices: lists by 1-based position, maps by key, records by field name. */
  public Value<?> select(Value<?>[] indices, Session session) {
    Value<?> current = getRuntimeValue();
    for (Value<?> index : indices) {
      current = current.selectOne(index.getRuntimeValue(), session);
    }
    return current;
  }

  private Value<?> selectOne(Value<?> index, Session session) {
    if (value == null) {
      return Type.NULL.nullValue();
    }
    if (type.isListType()) {
      int position = Type.INTEGER.castStorage(index, session);
      return position < 1 || position > Array.getLength(value) ? Type.NULL.nullValue()
          : type.elementValue(value, position - 1);
    }
    String key = Type.STRING.castStorage(index, session);
    Value<?> item = value instanceof ImmutableDictionary dictionary ? dictionary.get(key)
        : value instanceof Record record ? record.getValue(key) : null;
    return item == null ? Type.NULL.nullValue() : item.getRuntimeValue();
  }

  /**
   * A copy of this value with the item at the indices replaced by the new value; in EPEx mode a
   * list grows with nulls up to a position past its end, and a map gains a missing key.
   */
  public Value<?> update(Value<?>[] indices, Value<?> newValue, UpdateMode mode, Session session) {
    if (indices.length == 0) {
      return newValue;
    }
    Value<?> index = indices[0].getRuntimeValue();
    Value<?>[] rest = Arrays.copyOfRange(indices, 1, indices.length);
    Value<?> current = getRuntimeValue();
    if (current.getType().isListType()) {
      int position = Type.INTEGER.castStorage(index, session);
      Object list = current.getValue();
      int length = list == null ? 0 : Array.getLength(list);
      Value<?>[] items = new Value<?>[Math.max(length, position)];
      for (int i = 0; i < items.length; i++) {
        items[i] = i < length ? current.getType().elementValue(list, i) : Type.NULL.nullValue();
      }
      items[position - 1] = items[position - 1].update(rest, newValue, mode, session);
      Object updated = Array.newInstance(current.getType().getStorageClass().getComponentType(), items.length);
      Type<?> elementType = current.getType().getElementType();
      for (int i = 0; i < items.length; i++) {
        Array.set(updated, i, elementType == Type.VARIANT ? new com.torneno.core.data.Variant(items[i])
            : elementType.cast(items[i], session).getValue());
      }
      return ((Type<Object>) current.getType()).valueOf(updated);
    }
    String key = Type.STRING.castStorage(index, session);
    if (current.getValue() instanceof Record record && record.getValue(key) instanceof Value<?> field) {
      return ((Type<Record>) current.getType()).valueOf(
          record.set(key, field.getType().cast(field.update(rest, newValue, mode, session), session)));
    }
    ImmutableDictionary dictionary = current.getValue() instanceof ImmutableDictionary d ? d : ImmutableDictionary.empty();
    Value<?> item = dictionary.get(key);
    return Type.MAP.valueOf(dictionary.set(key, (item == null ? Type.NULL.nullValue() : item).update(rest, newValue,
        mode, session)));
  }

  /** {@link #update(Value[], Value, UpdateMode, Session)} in EPEx mode: the form that rebuilds a variable from its history. */
  public Value<?> update(Session session, Value<?> newValue, Value<?>[] indices) {
    return update(indices, newValue, UpdateMode.EPEX, session);
  }

  /** The assignment of this value to the variable, by the operator, at the indices (none: the whole variable). */
  public Assignment assign(Id id, Lex.Token operator, Value<?>[] indices) {
    return assign(null, id, operator, indices);
  }

  /** Orders numbers by their values, other values by their text. */
  @Override
  public int compareTo(Value<?> other) {
    Object mine = getRuntimeValue().getValue();
    Object theirs = other.getRuntimeValue().getValue();
    if (mine instanceof Number a && theirs instanceof Number b) {
      return Double.compare(a.doubleValue(), b.doubleValue());
    }
    return toString().compareTo(other.toString());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Value<?> other)) {
      return false;
    }
    Value<?> mine = getRuntimeValue();
    Value<?> theirs = other.getRuntimeValue();
    return mine.type == theirs.type && Objects.deepEquals(mine.value, theirs.value);
  }

  @Override
  public int hashCode() {
    Value<?> mine = getRuntimeValue();
    return Objects.hash(mine.type, Arrays.deepHashCode(new Object[] {mine.value}));
  }

  @Override
  public String toString() {
    return type.format(value);
  }

  /** The value's text as the session shows it. */
  public String toString(Session session) {
    return toString();
  }

  /** A value as a statement assigns it: the value, the name and indices assigned, the operator and annotations. */
  public static class Assignment<T> extends Value<T> {
    private static final long serialVersionUID = 1L;
    private final AnnotationList annotations;
    private final Id id;
    private final Lex.Token operator;
    private final Value[] indices;

    public Assignment(Value<T> value, AnnotationList annotations, Id id, Lex.Token operator, Value[] indices) {
      super(value.getType(), value.getValue());
      this.annotations = annotations == null ? AnnotationList.valueOf() : annotations;
      this.id = id;
      this.operator = operator;
      this.indices = indices;
    }

    public AnnotationList getAnnotations() {
      return annotations;
    }

    public Id getId() {
      return id;
    }

    public Lex.Token getOperator() {
      return operator;
    }

    /** The indices of the part assigned, or null when the whole variable is. */
    public Value[] getIndices() {
      return indices;
    }

    public boolean hasAnnotation(ActorAnnotation annotation) {
      return annotations.hasAnnotation(annotation.getKey());
    }

    /** The statement's annotation, or null when it has none. */
    public Annotation getAnnotation(ActorAnnotation annotation) {
      return annotations.getAnnotationOrNull(annotation.getKey());
    }
  }
}
