/*
 * Collects entries in insertion order in a LinkedHashMap and wraps them as one dictionary value;
 * put returns the builder so calls chain, and toValue may be called at any point.
 */
package com.torneno.core.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a dictionary value key by key. */
public final class FluentDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  private FluentDictionary() {}

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  public FluentDictionary put(String key, Value value) {
    // Putting a key again replaces its value but keeps the key's first position.
    entries.put(key, value);
    return this;
  }

  public Value<ImmutableDictionary> toValue() {
    return Type.DICTIONARY.valueOf(ImmutableDictionary.of(entries));
  }
}
