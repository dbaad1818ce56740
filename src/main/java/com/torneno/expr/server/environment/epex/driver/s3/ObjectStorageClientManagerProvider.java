package com.torneno.expr.server.environment.epex.driver.s3;

import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.objectstorage.ObjectStorageClientManager;

import java.util.Objects;

/** Gives the object storage client that a storage domain's S3 driver uses. */
public class ObjectStorageClientManagerProvider {
  private final ObjectStorageClientManager objectStorageClientManager;

  public ObjectStorageClientManagerProvider(ObjectStorageClientManager objectStorageClientManager) {
    // A null client is rejected when the provider is built.
    this.objectStorageClientManager = Objects.requireNonNull(objectStorageClientManager);
  }

  /** The client of the storage domain; local and remote object storage share the server's one client. */
  public ObjectStorageClientManager getClientManager(StorageDomain storageDomain, boolean isLocalS3) {
    // Both arguments are ignored; every call returns the client given to the constructor.
    return objectStorageClientManager;
  }
}
