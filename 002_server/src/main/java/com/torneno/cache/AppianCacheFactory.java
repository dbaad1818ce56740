package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives the caches of their configuration names, each kept in memory. */
public final class AppianCacheFactory {
  private static final AppianCacheFactory INSTANCE = new AppianCacheFactory();
  private final Map<String, Cache> caches = new ConcurrentHashMap<>();

  private AppianCacheFactory() {}

  public static AppianCacheFactory getInstance() {
    return INSTANCE;
  }

  public Cache getCache(String name) {
    return caches.computeIfAbsent(name, n -> new LocalCache());
  }
}
