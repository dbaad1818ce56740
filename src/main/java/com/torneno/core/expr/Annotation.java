package com.torneno.core.expr;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * An annotation, {@code @key} or {@code @key(value)} or {@code @key(name: value, ...)}: its key and its
 * named values; a single unnamed value is kept under the name {@code value}.
 */
public final class Annotation implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String DEFAULT_VALUE_KEY = "value";

  private final String key;
  private final ImmutableDictionary map;

  public Annotation(String key, ImmutableDictionary map) {
    this.key = Objects.requireNonNull(key);
    // No map becomes the empty dictionary, so getMap and getAnnotation never meet null.
    this.map = map == null ? ImmutableDictionary.empty() : map;
  }

  public String getKey() {
    return key;
  }

  public Map<String, Value<?>> getMap() {
    return map.toMap();
  }

  public ImmutableDictionary getDictionary() {
    return map;
  }

  /** The annotation's unnamed value, or null when it has none. */
  public Value getAnnotation() {
    return map.get(DEFAULT_VALUE_KEY);
  }

  /** The annotation as the parser reads it. */
  public String toExpressionString() {
    // With no values, the output is a bare @key, without parentheses.
    if (map.size() == 0) {
      return "@" + key;
    }
    StringBuilder sb = new StringBuilder("@").append(key).append('(');
    boolean first = true;
    for (Map.Entry<String, Value> entry : map.entrySet()) {
      // Every entry is written with its name, the unnamed one too: @key(value: 5).
      sb.append(first ? "" : ", ").append(entry.getKey()).append(": ").append(literal(entry.getValue()));
      first = false;
    }
    return sb.append(')').toString();
  }

  /** A value as expression text: numbers and booleans as they are, anything else as quoted text. */
  static String literal(Value<?> value) {
    // Reading through getRuntimeValue writes a wrapped value as the value it holds.
    Value<?> v = value == null ? null : value.getRuntimeValue();
    if (v == null || v.isNull()) {
      return "null";
    }
    Object storage = v.getValue();
    // Booleans are kept out of the number branch, since their storage may be a number.
    if (storage instanceof Number && v.getType() != com.torneno.core.expr.portable.Type.BOOLEAN) {
      return v.toString();
    }
    if (v.getType() == com.torneno.core.expr.portable.Type.BOOLEAN) {
      return v.booleanValue() ? "true" : "false";
    }
    // Inner quotes are doubled: say "hi" becomes "say ""hi""".
    return "\"" + v.toString().replace("\"", "\"\"") + "\"";
  }

  @Override
  public boolean equals(Object o) {
    // Keys compare with case here, though AnnotationList finds keys ignoring case. Entry order is
    // ignored.
    return o instanceof Annotation other && other.key.equals(key) && other.map.equals(map);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, map);
  }

  @Override
  public String toString() {
    return toExpressionString();
  }
}
