package com.torneno.core.data;

import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Value;

import com.torneno.core.expr.portable.common.Session;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The storage of a map (dictionary) value: text keys to values, in insertion order; immutable. It is
 * a read-only {@link Map} of its entries.
 */
public final class ImmutableDictionary extends AbstractMap<String, Value> implements Dictionary, Serializable {
  private static final long serialVersionUID = 1L;
  public static final KeysOptimized.KeyConfig DEFAULT_KEY_CONFIG = KeysOptimized.KeyConfig.CASE_SENSITIVE;
  /**
   * Every change method builds a new map, so this one empty instance can be shared.
   */
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(new LinkedHashMap<>());

  /**
   * AbstractMap's equals and hashCode compare these entries and ignore order. The same pairs in
   * another order are equal.
   */
  private final Map<String, Value<?>> entries;

  /**
   * The map is wrapped, not copied. Callers pass a fresh map and keep no other use of it.
   */
  private ImmutableDictionary(LinkedHashMap<String, Value<?>> entries) {
    this.entries = Collections.unmodifiableMap(entries);
  }

  /**
   * Keys and values pair by index. A repeated key keeps its first position with the later value.
   * Fewer values than keys throws ArrayIndexOutOfBoundsException, and extra values are ignored.
   */
  public ImmutableDictionary(String[] keys, Value[] values) {
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    this.entries = Collections.unmodifiableMap(map);
  }

  public ImmutableDictionary(List<String> keys, List<Value> values) {
    this(keys.toArray(new String[0]), values.toArray(new Value[0]));
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  /** The dictionary of the map's entries; empty for no map. */
  public static ImmutableDictionary of(Map<String, ? extends Value> map) {
    // No map gives the shared empty dictionary.
    if (map == null) {
      return EMPTY;
    }
    LinkedHashMap<String, Value<?>> entries = new LinkedHashMap<>();
    // The copy keeps the source map's iteration order. Later changes to the caller's map do not
    // show here.
    map.forEach(entries::put);
    return new ImmutableDictionary(entries);
  }

  /** The dictionary of the shared keys and their values, in the same order. */
  public static ImmutableDictionary of(KeysOptimized keys, Value[] values) {
    // Keys and values pair by index, as in the array constructor.
    return new ImmutableDictionary(keys.getKeys(), values);
  }

  /** The dictionary of the keys and values given in turn: key, value, key, value... */
  public static ImmutableDictionary of(Object... keysAndValues) {
    LinkedHashMap<String, Value<?>> entries = new LinkedHashMap<>();
    // A trailing key with no value is dropped: of("a", v1, "b") holds only a. A non-text key
    // throws ClassCastException.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      entries.put((String) keysAndValues[i], (Value<?>) keysAndValues[i + 1]);
    }
    return new ImmutableDictionary(entries);
  }

  /** The value of the key, or null when the dictionary has none. */
  @Override
  public Value get(String key) {
    // Null also comes back for a key stored with a null value.
    return entries.get(key);
  }

  @Override
  public Value get(Object key) {
    return entries.get(key);
  }

  public Value getValue(String key) {
    return get(key);
  }

  @Override
  public boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(key);
  }

  public String[] getKeys() {
    // Each call makes a fresh array.
    return entries.keySet().toArray(new String[0]);
  }

  @Override
  public Set<String> keySet() {
    // This is a read-only view: changing it throws UnsupportedOperationException.
    return entries.keySet();
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Set<Map.Entry<String, Value>> entrySet() {
    // The raw cast exposes Value<?> entries as Value. The set stays read-only.
    return (Set) entries.entrySet();
  }

  @Override
  public int size() {
    return entries.size();
  }

  /** A copy of this dictionary with the key set to the value. */
  public ImmutableDictionary set(String key, Value<?> value) {
    // Each set copies every entry. An existing key keeps its place, and a new key goes last.
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>(entries);
    map.put(key, value);
    return new ImmutableDictionary(map);
  }

  /** A copy of this dictionary with the key set to the value (the session is that of the evaluation). */
  public ImmutableDictionary set(Session session, String key, Value<?> value) {
    // The session plays no part.
    return set(key, value);
  }

  /** A copy of this dictionary without the key. */
  public ImmutableDictionary delete(String key) {
    LinkedHashMap<String, Value<?>> map = new LinkedHashMap<>(entries);
    map.remove(key);
    return new ImmutableDictionary(map);
  }

  /** A copy of this dictionary with only the keys given (those it has). */
  public ImmutableDictionary filterTo(String[] keys) {
    // The result follows the order of the given keys, not this dictionary's. Absent keys are
    // skipped.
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

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Collection<Value> values() {
    return (Collection) entries.values();
  }

  public boolean isNotEmpty() {
    return !entries.isEmpty();
  }

  /** A dictionary is a value, never the null value. */
  public boolean isNull() {
    return false;
  }

  public Map<String, Value<?>> toMap() {
    // This returns the read-only view itself, not a copy.
    return entries;
  }

  /** The entries as the map is displayed: {@code [key=value, ...]}. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    // A length of 1 means only "[" is written, so the first entry gets no separator: [a=1, b=2].
    entries.forEach((key, value) -> sb.append(sb.length() == 1 ? "" : ", ").append(key).append('=').append(value));
    return sb.append(']').toString();
  }
}
