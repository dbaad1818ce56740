package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The storage of a map (dictionary) value: text keys to values, in insertion order; immutable. */
public final class ImmutableDictionary implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(new LinkedHashMap<>());

  private final Map<String, Value<?>> entries;

  private ImmutableDictionary(LinkedHashMap<String, Value<?>> entries) {
    this.entries = Collections.unmodifiableMap(entries);
  }

  public ImmutableDictionary(String[] keys, Value[] values) {
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    this.entries = Collections.unmodifiableMap(map);
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> map) {
    LinkedHashMap<String, Value<?>> entries = new LinkedHashMap<>();
    map.forEach(entries::put);
    return new ImmutableDictionary(entries);
  }

  public static ImmutableDictionary of(String key1, Value<?> value1, String key2, Value<?> value2) {
    return new ImmutableDictionary(new String[] {key1, key2}, new Value[] {value1, value2});
  }

  /** The value of the key, or null when the dictionary has none. */
  public Value<?> get(String key) {
    return entries.get(key);
  }

  public Value<?> getValue(String key) {
    return get(key);
  }

  public boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  public Set<String> getKeys() {
    return entries.keySet();
  }

  public Set<String> keySet() {
    return entries.keySet();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public Set<Map.Entry<String, Value>> entrySet() {
    return (Set) entries.entrySet();
  }

  public int size() {
    return entries.size();
  }

  /** A copy of this dictionary with the key set to the value. */
  public ImmutableDictionary set(String key, Value<?> value) {
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>(entries);
    map.put(key, value);
    return new ImmutableDictionary(map);
  }

  /** A copy of this dictionary without the key. */
  public ImmutableDictionary delete(String key) {
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>(entries);
    map.remove(key);
    return new ImmutableDictionary(map);
  }

  /** A copy of this dictionary with only the keys given (those it has). */
  public ImmutableDictionary filterTo(String[] keys) {
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>();
    for (String key : keys) {
      if (entries.containsKey(key)) {
        map.put(key, entries.get(key));
      }
    }
    return new ImmutableDictionary(map);
  }

  public Collection<String> keys() {
    return entries.keySet();
  }

  public Collection<Value<?>> values() {
    return entries.values();
  }

  public boolean isNotEmpty() {
    return !entries.isEmpty();
  }

  /** A dictionary is a value, never the null value. */
  public boolean isNull() {
    return false;
  }

  public Map<String, Value<?>> toMap() {
    return entries;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ImmutableDictionary other && other.entries.equals(entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  /** The entries as the map is displayed: {@code [key=value, ...]}. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    entries.forEach((key, value) -> sb.append(sb.length() == 1 ? "" : ", ").append(key).append('=').append(value));
    return sb.append(']').toString();
  }
}
