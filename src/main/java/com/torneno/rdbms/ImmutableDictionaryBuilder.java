package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a dictionary key by key, in the order the keys are put. */
public final class ImmutableDictionaryBuilder {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  private ImmutableDictionaryBuilder() {}

  public static ImmutableDictionaryBuilder builder() {
    return new ImmutableDictionaryBuilder();
  }

  /**
   * A key put again takes the new value but keeps its first place in the order.
   */
  public ImmutableDictionaryBuilder put(String key, Value value) {
    entries.put(key, value);
    return this;
  }

  /**
   * This may be called more than once. Later puts keep adding to the same entries.
   */
  public ImmutableDictionary build() {
    return ImmutableDictionary.of(entries);
  }
}
