package com.torneno.core.expr.portable.box;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A value that may be absent, as a storage read returns it: an empty box (nothing stored) differs
 * from a box that holds null.
 */
public final class Box<T> {
  /**
   * One shared empty box serves every type. It holds no value, so the unchecked cast in empty()
   * can never hand out a value of the wrong type.
   */
  private static final Box<?> EMPTY = new Box<>(null, false);

  private final T value;
  private final boolean present;

  private Box(T value, boolean present) {
    this.value = value;
    this.present = present;
  }

  public static <T> Box<T> of(T value) {
    return new Box<>(value, true);
  }

  @SuppressWarnings("unchecked")
  public static <T> Box<T> empty() {
    return (Box<T>) EMPTY;
  }

  public boolean isPresent() {
    return present;
  }

  public boolean isEmpty() {
    return !present;
  }

  /** Whether the box is empty or holds null. */
  public boolean isNullOrEmpty() {
    return !present || value == null;
  }

  /** The value held; throws {@link NoSuchElementException} when the box is empty. */
  public T open() {
    if (!present) {
      throw new NoSuchElementException("Box is empty");
    }
    return value;
  }

  public T openOrElse(T other) {
    // A box that holds null returns that null, not other. Only an empty box falls back.
    return present ? value : other;
  }

  @Override
  public boolean equals(Object o) {
    // Presence is compared before the value, so an empty box never equals Box.of(null).
    return o instanceof Box<?> other && other.present == present && Objects.equals(other.value, value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(present, value);
  }

  @Override
  public String toString() {
    return present ? "Box[" + value + "]" : "Box.empty";
  }
}
