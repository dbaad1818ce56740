/*
 * Adapts a ControlSignalListener to cache events: clears, puts and evictions are ignored, with
 * onEvict returning false. onSignal fires only when the QUERY_SIGNALS_LOCK key is removed, which
 * ControlSignalManagerImpl.broadcast does after caching new signals.
 */
package com.torneno.expr.server.environment.epex.control;

import com.torneno.cache.CacheListener;

/**
 * Lift a {@link ControlSignalListener} to a {@link CacheListener}
 * 
 */
record ControlSignalCacheListener(ControlSignalListener listener) implements CacheListener {

  public void onClear() {
  }

  public boolean onEvict(final Object key, final Object value) {
    return false;
  }

  public void onPut(final Object key, final Object value) {
  }

  public void onRemove(final Object key) {

    if (ControlSignalManagerImpl.QUERY_SIGNALS_LOCK.equals(key)) {
      listener.onSignal();
    }
  }

}
