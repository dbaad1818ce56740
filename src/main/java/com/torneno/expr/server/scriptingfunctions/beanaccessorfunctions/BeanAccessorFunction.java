package com.torneno.expr.server.scriptingfunctions.beanaccessorfunctions;

import com.torneno.core.expr.AppianScriptContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The beans (users, groups) that an accessor function such as user() or group() reads properties
 * of; beans already fetched during an evaluation are cached for its context.
 */
public abstract class BeanAccessorFunction<K, B> {
  /**
   * Weak keys let a context's cache go once the context is unreachable; the synchronized wrapper
   * lets evaluations on several threads share it.
   */
  private final Map<AppianScriptContext, Map<K, B>> caches = Collections.synchronizedMap(new WeakHashMap<>());

  /** Keeps the bean of the key for the rest of the context's evaluation. */
  public void cacheBean(AppianScriptContext context, K key, B bean) {
    caches.computeIfAbsent(context, c -> new HashMap<>()).put(key, bean);
  }
}
