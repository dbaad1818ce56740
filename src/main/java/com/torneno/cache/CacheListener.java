package com.torneno.cache;

/** Told of the changes of a {@link Cache}. */
public interface CacheListener {
  /**
   * LocalCache never calls this or onEvict, since it has no clear and no eviction.
   */
  void onClear();

  /** Whether the listener vetoes the eviction. */
  boolean onEvict(Object key, Object value);

  void onPut(Object key, Object value);

  void onRemove(Object key);
}
