/*
 * Keeps entries in a concurrent map and tells each added listener, on the calling thread, of every
 * put and of each remove that found an entry.
 */
package com.torneno.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A {@link Cache} held in this server's memory. */
public class LocalCache implements Cache {
  private final Map<Object, Object> entries = new ConcurrentHashMap<>();
  private final List<CacheListener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(key);
  }

  @Override
  public Object get(Object key) {
    return entries.get(key);
  }

  @Override
  public void fastPut(Object key, Object value) {
    // The map rejects a null key or value with a NullPointerException, before any listener hears
    // of it.
    entries.put(key, value);
    listeners.forEach(l -> l.onPut(key, value));
  }

  @Override
  public void remove(Object key) {
    // Removing an absent key tells no listener.
    if (entries.remove(key) != null) {
      listeners.forEach(l -> l.onRemove(key));
    }
  }

  @Override
  public Collection<Object> values() {
    return entries.values();
  }

  @Override
  public void addListener(CacheListener listener) {
    listeners.add(listener);
  }
}
