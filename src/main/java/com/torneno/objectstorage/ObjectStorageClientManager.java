package com.torneno.objectstorage;

/** A client of object storage (S3): objects put, read and deleted by key. */
public interface ObjectStorageClientManager {
  /**
   * The key names the object for later getObject and deleteObject calls.
   */
  void putObject(String key, byte[] content);

  /** The object's content, or null when there is no such object. */
  byte[] getObject(String key);

  void deleteObject(String key);
}
