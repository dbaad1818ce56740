package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives the server's caches, one per configuration (named by its configuration file), held in this server's memory. */
public final class AppianCacheFactory {
  private static final AppianCacheFactory INSTANCE = new AppianCacheFactory();

  private final Map<String, Cache> caches = new ConcurrentHashMap<>();

  private AppianCacheFactory() {}

  public static AppianCacheFactory getInstance() {
    return INSTANCE;
  }

  /** The cache of the configuration, made the first time it is asked for. */
  public Cache getCache(String configurationPath) {
    // computeIfAbsent makes only one cache per path, even when first calls race. Caches are never
    // removed, and two different strings naming the same file get separate caches.
    return caches.computeIfAbsent(configurationPath, path -> new LocalCache());
  }
}
