// Stand-in for object storage (S3, com.torneno.objectstorage.ObjectStorageClientManager): objects
// kept in memory by key, from an empty bucket; named buckets are shared in the process, as one S3 server's are.
package com.torneno.stubs.objectstorage;

import com.torneno.objectstorage.ObjectStorageClientManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A bucket in memory: each key's object holds a copy of the content put. */
public class InMemoryObjectStorage implements ObjectStorageClientManager {
  private static final Map<String, InMemoryObjectStorage> BUCKETS = new ConcurrentHashMap<>();

  private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

  /** The bucket of the name, which every client of this process that names it shares. */
  public static InMemoryObjectStorage bucket(String name) {
    return BUCKETS.computeIfAbsent(name, n -> new InMemoryObjectStorage());
  }

  @Override
  public void putObject(String key, byte[] content) {
    objects.put(key, content.clone());
  }

  @Override
  public byte[] getObject(String key) {
    byte[] content = objects.get(key);
    return content == null ? null : content.clone();
  }

  @Override
  public void deleteObject(String key) {
    objects.remove(key);
  }
}
