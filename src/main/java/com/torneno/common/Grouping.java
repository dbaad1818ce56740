package com.torneno.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** Values gathered by key, in the order the keys came. */
public class Grouping<K, V> {
  /**
   * LinkedHashMap keeps keys in the order they were first added. It is not synchronized.
   */
  private final Map<K, List<V>> groups = new LinkedHashMap<>();

  public void add(K key, V value) {
    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /** Hands each key and its values to the action. */
  public void apply(BiConsumer<K, List<V>> action) {
    // The lists handed out are the grouping's own, so changing them changes the grouping.
    groups.forEach(action);
  }
}
