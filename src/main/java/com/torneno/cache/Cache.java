package com.torneno.cache;

import java.util.Collection;

/** A cache of values by key, whose changes listeners are told of. */
public interface Cache {
  boolean containsKey(Object key);

  /** The value of the key, or null. */
  Object get(Object key);

  /** Puts the value without returning the one it replaced. */
  void fastPut(Object key, Object value);

  void remove(Object key);

  Collection<Object> values();

  /**
   * A listener sees only the changes made after it is added.
   */
  void addListener(CacheListener listener);
}
