/*
 * Implements the abstract data protocol's storage hooks over an object storage client. Each key
 * maps to one object, named by the domain's prefix followed by the key string. Values are written
 * as compressed strings and read back by decompressing them and parsing the JSON into the
 * requested type. Insert and update check for the object first and then both write through
 * upsertImpl. Expiring writes are stored as plain upserts, deletes remove objects one at a time,
 * and every reported byte count is a compressed size.
 */
package com.torneno.expr.server.environment.epex.driver.s3;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.SecondaryDriverType;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driver.DriverByteValueTransformer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverExpirationRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverWriteRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.objectstorage.ObjectStorageClientManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Secondary storage in object storage: each value is a compressed JSON object under the storage
 * domain's prefix and its key. Expirations are left to the bucket's lifecycle.
 */
public class S3Driver extends AbstractDataProtocol {
  /**
   * Every key gets the same limit, whatever the key: 5 × 1024 × 1024 = 5,242,880 bytes.
   */
  private static final long VALUE_SIZE_LIMIT_BYTES = 5L * 1024 * 1024;

  private final ObjectStorageClientManager client;
  private final String objectKeyPrefix;
  private final SecondaryDriverType driverType;

  public S3Driver(StorageDomain storageDomain, ObjectStorageClientManager client) {
    super(storageDomain);
    this.client = Objects.requireNonNull(client);
    // For example, a storage prefix of abc gives objects named epex/abc/ followed by the key
    // string; the trailing slash keeps the prefix apart from the key.
    this.objectKeyPrefix = "epex/" + storageDomain.getStoragePrefix() + "/";
    this.driverType = SecondaryDriverType.S3;
  }

  private String objectKey(DataProtocolKey key) {
    return objectKeyPrefix + key.getKeyAsString();
  }

  @Override
  protected <T> ReadResponse<T> selectImpl(DataProtocolKey key, Type<T> type) {
    byte[] content = client.getObject(objectKey(key));
    // A null from getObject is read as absence, and the read returns an empty response with zero
    // bytes rather than throwing.
    if (content == null) {
      return ReadResponse.empty(key, 0L);
    }
    String json = DriverByteValueTransformer.decompressBytes(content);
    return ReadResponse.forRead(key, DriverJsonValueTransformer.fromJson(type, json), content.length);
  }

  @Override
  protected boolean containsKeyImpl(DataProtocolKey key) {
    // Presence is tested by fetching the whole object, so each existence check costs a full read.
    return client.getObject(objectKey(key)) != null;
  }

  @Override
  protected <T> MutateResponse insertImpl(DriverWriteRequest<T> request) {
    // Existence is checked by a separate read before the write; a key already present throws
    // instead of being overwritten.
    if (containsKeyImpl(request.getKey())) {
      throw new ScopeStoreRuntimeException("Cannot insert key, already exists");
    }
    return upsertImpl(request);
  }

  @Override
  protected <T> MutateResponse updateImpl(DriverWriteRequest<T> request) {
    if (!containsKeyImpl(request.getKey())) {
      throw new ScopeStoreRuntimeException("Cannot update key, as key does not exist");
    }
    return upsertImpl(request);
  }

  @Override
  protected <T> MutateResponse upsertImpl(DriverWriteRequest<T> request) {
    byte[] content = DriverByteValueTransformer.compressString(request.getStringValue());
    client.putObject(objectKey(request.getKey()), content);
    // The byte count returned is the length of the compressed content, not the length of the
    // original string.
    return MutateResponse.forWrite(request.getKey(), content.length);
  }

  @Override
  protected <T> MutateResponse upsertWithExpirationImpl(DriverExpirationRequest<T> request) {
    // The request's expiry is not passed on; the value is written like any other upsert.
    return upsertImpl(request);
  }

  @Override
  protected DeleteResponse deleteKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    List<DataProtocolKey> deleted = new ArrayList<>();
    // Keys are deleted in order, and each is recorded as deleted once deleteObject returns. The
    // delete config is not consulted, so deletion happens at once, and the response lists no
    // unprocessed keys.
    for (DataProtocolKey key : keys) {
      client.deleteObject(objectKey(key));
      deleted.add(key);
    }
    return DeleteResponse.forDelete(deleted);
  }

  @Override
  public DriverType getDriverType() {
    return driverType;
  }

  @Override
  public long getValueSizeLimitBytes(DataProtocolKey key) {
    return VALUE_SIZE_LIMIT_BYTES;
  }
}
