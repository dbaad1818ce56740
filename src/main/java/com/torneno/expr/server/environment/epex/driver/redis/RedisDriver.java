/*
 * Stores driver data in Redis through one Redisson client. Each DataProtocolKey maps to a Redis
 * name made of a fixed prefix, the storage domain's prefix, a colon and the key's string form.
 * Plain values are kept as JSON strings in buckets, and atomic counters are RAtomicLong objects
 * under the same naming scheme. Writes pick a bucket set variant to enforce insert, update or
 * upsert rules, and reads turn JSON back into typed or untyped values. Scope queries scan the key
 * space by glob pattern. Byte counts returned with results come from getNumBytes. Expiration and
 * delete configs are accepted here but not applied.
 */
package com.torneno.expr.server.environment.epex.driver.redis;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverExpirationRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverWriteRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadMultipleResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.exceptions.AtomicCounterNotPresentException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.redisson.RedissonClientManager;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RBucket;
import org.redisson.api.RObject;
import org.redisson.api.RedissonClient;

@Deprecated(since = "24.3")
public class RedisDriver extends AbstractDriver {

  /**
   * Every Redis name built or scanned by this driver starts with this text, followed by the
   * storage prefix.
   */
  private static final String KEY_PREFIX_FIXED = "webapp:epex:";

  private static final DataProtocolKey[] EMPTY_KEY_ARRAY = new DataProtocolKey[0];

  protected static final String ASTERISK = "*";

  /**
   * For a storage prefix "p1" this is "webapp:epex:p1:". toDataProtocolKey strips exactly this
   * many characters to recover the key.
   */
  private final String keyPrefixColon;
  /**
   * Read on each getValueSizeLimitBytes call, so a reloaded limit takes effect without rebuilding
   * the driver.
   */
  private final RedisConfiguration config = (RedisConfiguration) ConfigurationFactory.getConfiguration(RedisConfiguration.class);
  private final RedissonClient redissonClient;

  public RedisDriver(StorageDomain storageDomain) {
    super(storageDomain);
    this.keyPrefixColon = KEY_PREFIX_FIXED + storageDomain.getStoragePrefix() + ':';

    this.redissonClient = RedissonClientManager.getInstance().getClient();
    // Fails at construction rather than on the first Redis operation.
    if (this.redissonClient == null) {
      throw new IllegalStateException("Cannot initialize Redis (null Redisson client)");
    }
  }

  @Override
  protected int addAndGetImpl(DataProtocolKey key, int delta) {
    // The existence check is needed because addAndGet on a missing counter would create it
    // starting at zero. The check and the add are two separate calls.
    RAtomicLong atomicLong = RedisDriverUtils.getAtomicLong(redissonClient, keyPrefixColon, key);
    if (!atomicLong.isExists()) {
      throw new AtomicCounterNotPresentException("Cannot add to key, as value does not exist");
    }
    // Math.toIntExact throws ArithmeticException when the stored long leaves the int range, for
    // example 2147483647 plus a delta of 1.
    return Math.toIntExact(atomicLong.addAndGet(delta));
  }

  @Override
  protected void setAtomicCounterWithExpirationImpl(DataProtocolKey key, int value, DeleteConfig deleteConfig) {
    // The deleteConfig is dropped, so the counter is stored with no expiry.
    setAtomicCounterImpl(key, value);
  }

  @Override
  protected void setAtomicCounterImpl(DataProtocolKey key, int value) {
    RAtomicLong atomicLong = RedisDriverUtils.getAtomicLong(redissonClient, keyPrefixColon, key);
    // Creates the counter if it is missing and overwrites any existing value.
    atomicLong.set(value);
  }

  @Override
  protected int getAtomicCounterImpl(DataProtocolKey key) {
    // Narrowed to int with the same overflow check as addAndGetImpl.
    return Math.toIntExact(RedisDriverUtils.getAtomicLong(redissonClient, keyPrefixColon, key).get());
  }

  @Override
  protected void indexProcessPropertiesImpl(DataProtocolKey main, ProcessPropertiesIndexKey indexKey) {
    throw new UnsupportedOperationException("indexProcessProperties is not yet implemented in RedisDriver.");
  }

  @Override
  protected ProcessSearchResponse getProcessesBySearchCriteriaImpl(ProcessSearchRequest processSearchRequest) {
    throw new UnsupportedOperationException("getProcessesBySearchCriteriaImpl not yet implemented");
  }

  @Override
  protected ProcessSearchResponse getProcessByUuidImpl(String processUuid) {
    throw new UnsupportedOperationException("getProcessByUuidImpl not yet implemented");
  }

  @Override
  protected Set<DataProtocolKey> queryKeysInScopeImpl(String scope, int maxItemCount) {
    if (maxItemCount <= 0) throw new IllegalArgumentException("maxItemCount must be > 0");

    // The TreeSet orders keys by DataProtocolKey's natural order and collapses duplicates. The
    // limit counts distinct keys in scan order, so the result is not necessarily the smallest
    // keys.
    TreeSet<DataProtocolKey> keys = new TreeSet<>();
    
    // The string form of a key holding only the scope, plus "*", matches every Redis name whose
    // key text starts with that scope.
    String pattern = RedisDriverUtils.makeBucketName(DataProtocolKey.empty().setScope(scope), keyPrefixColon) + ASTERISK;
    for (String key : redissonClient.getKeys().getKeysByPattern(pattern)) {
      keys.add(RedisDriverUtils.toDataProtocolKey(key, keyPrefixColon));
      // Scanning stops as soon as maxItemCount distinct keys have been collected.
      if (keys.size() >= maxItemCount) {
        break;
      }
    }

    return keys;
  }

  @Override
  public long getValueSizeLimitBytes(DataProtocolKey key) {
    // The key is ignored, so every key gets the same configured limit.
    return config.getValueSizeLimitBytes();
  }

  @Override
  protected ReadMultipleResponse<Variant> getKeyValuePairsForNodeDefinitionImpl(String scope, String nodeDefinitionUuid,
      boolean lowLevel) {
    // In Redis glob patterns, square brackets form a character class. Escaping them makes the
    // pattern match the literal "[uuid]" that follows the scope.
    String pattern = RedisDriverUtils.makeBucketName(DataProtocolKey.empty().setScope(scope), keyPrefixColon)
        + "\\[" + nodeDefinitionUuid + "\\]" + ASTERISK;
    // No domains are passed, so getKVsFromPattern applies no domain filter.
    return getKVsFromPattern(pattern);
  }

  @Override
  protected ReadMultipleResponse<Variant> queryChildProcessesImpl(String scope, ChildProcessQueryType queryType) {
    throw new UnsupportedOperationException("queryChildProcessesImpl not yet implemented");
  }

  @Override
  public ReadMultipleResponse<String> getAllKeyValuePairsImpl() {
    // LinkedHashMap keeps the order in which the keys were read
    Iterable<String> keysWithLimit = redissonClient.getKeys().getKeysWithLimit(keyPrefixColon + ASTERISK, Integer.MAX_VALUE);
    Map<DataProtocolKey, String> map = Maps.newLinkedHashMap();
    // The limit of Integer.MAX_VALUE leaves the scan effectively unbounded. Each value is then
    // read with its own bucket call.
    for (String key : keysWithLimit) {
      String loadKey = key.substring(keyPrefixColon.length());
      DataProtocolKey dataProtocolKey = new DataProtocolKey(loadKey);

      // Counters are RAtomicLong objects rather than JSON buckets, so they are left out of this
      // string dump.
      if (dataProtocolKey.isAtomicCounter()) {
        continue;
      }

      RBucket<String> bucket = redissonClient.getBucket(key);
      String loadValue = bucket.get();
      map.put(dataProtocolKey, loadValue);
    }
    // Only the values are counted toward the byte total, not the keys.
    return new ReadMultipleResponse<>(map, getNumBytes(map.values()));
  }

  @Override
  protected <T> MutateResponse insertImpl(DriverWriteRequest<T> insertRequest) {
    String json = insertRequest.getStringValue();
    DataProtocolKey key = insertRequest.getKey();
    RBucket<String> bucket = RedisDriverUtils.getBucket(redissonClient, keyPrefixColon, key);
    // setIfAbsent writes only when the name is free, so a second insert of the same key throws
    // instead of overwriting.
    if (!bucket.setIfAbsent(json)) {
      throw new ScopeStoreRuntimeException("Cannot insert key, already exists");
    }
    return MutateResponse.forWrite(key, getNumBytes(json));
  }

  @Override
  protected <T> MutateResponse updateImpl(DriverWriteRequest<T> updateRequest) {
    String json = updateRequest.getStringValue();
    DataProtocolKey key = updateRequest.getKey();
    RBucket<String> bucket = RedisDriverUtils.getBucket(redissonClient, keyPrefixColon, key);
    // setIfExists writes only when the name already holds a value, so updating a missing key
    // throws.
    if (!bucket.setIfExists(json)) {
      throw new ScopeStoreRuntimeException("Cannot update key, as key does not exist");
    }
    return MutateResponse.forWrite(key, getNumBytes(json));
  }

  @Override
  protected <T> MutateResponse upsertImpl(DriverWriteRequest<T> upsertRequest) {
    String json = upsertRequest.getStringValue();
    DataProtocolKey key = upsertRequest.getKey();
    RBucket<String> bucket = RedisDriverUtils.getBucket(redissonClient, keyPrefixColon, key);
    // Unconditional write. It creates the key or replaces the old value.
    bucket.set(json);
    return MutateResponse.forWrite(key, getNumBytes(json));
  }

  @Override
  protected <T> MutateResponse upsertWithExpirationImpl(DriverExpirationRequest<T> upsertWithExpirationRequest) {
    // The expiration settings in the request are not used. The value is stored like a plain
    // upsert.
    return upsertImpl(upsertWithExpirationRequest);
  }

  @Override
  protected <T> MutateResponse updateNonPointerValueImpl(DriverWriteRequest<T> updateBytesRequest) {
    // Non-pointer values are stored the same way as any other update.
    return updateImpl(updateBytesRequest);
  }

  @Override
  protected <T> MutateResponse upsertNonPointerValueImpl(DriverWriteRequest<T> upsertBytesRequest) {
    // Same as upsertImpl. There is no separate storage for non-pointer values.
    return upsertImpl(upsertBytesRequest);
  }

  @Override
  protected <T> MutateResponse upsertWithExpirationNonPointerImpl(DriverExpirationRequest<T> upsertWithExpirationBytesRequest) {
    // Both the expiration and the non-pointer distinction are dropped here.
    return upsertImpl(upsertWithExpirationBytesRequest);
  }

  @Override
  protected <T> ReadResponse<T> selectImpl(DataProtocolKey key, Type<T> type) {
    RBucket<String> bucket = RedisDriverUtils.getBucket(redissonClient, keyPrefixColon, key);
    // A missing key returns an empty response counted as 0 bytes. The existence check and the read
    // are two separate calls.
    if (!bucket.isExists()) {
      return ReadResponse.empty(key, 0L);
    }
    String json = bucket.get();
    // The JSON is parsed into the requested type, and the byte count is the size of the JSON text.
    return ReadResponse.forRead(key, DriverJsonValueTransformer.fromJson(type, json), getNumBytes(json));
  }

  @Override
  protected DeleteResponse deleteKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    // For null or empty input nothing is sent to Redis, and the array is handed back with no
    // deleted keys.
    if (keys != null && keys.length > 0) {
      List<DataProtocolKey> deleted = new ArrayList<>();
      for (DataProtocolKey key : keys) {
        // Counter keys are resolved as RAtomicLong and others as buckets. Both use the same name,
        // and delete() returns true only when the name existed, so the result lists just the keys
        // actually removed.
        RObject object = key.isAtomicCounter() ? RedisDriverUtils.getAtomicLong(redissonClient, keyPrefixColon, key)
            : RedisDriverUtils.getBucket(redissonClient, keyPrefixColon, key);
        if (object.delete()) {
          deleted.add(key);
        }
      }
      return DeleteResponse.forDelete(deleted);
    }
    return DeleteResponse.forDelete(keys, new DataProtocolKey[0]);
  }

  @Override
  protected DeleteResponse deleteNonPointerKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    // No Redis call is made. The given keys go in the second argument and none in the first.
    return DeleteResponse.forDelete(EMPTY_KEY_ARRAY, keys);
  }

  @Override
  protected boolean containsKeyImpl(DataProtocolKey key) {
    // The check is on the Redis name alone, which counters share with buckets.
    return RedisDriverUtils.getBucket(redissonClient, keyPrefixColon, key).isExists();
  }

  @Override
  protected ReadMultipleResponse<Variant> selectMultipleImpl(DataProtocolKey[] keys) {
    // All names are fetched in one batched call instead of one call per key.
    String[] bucketNames = RedisDriverUtils.makeBucketNames(keys, keyPrefixColon);
    Map<String, String> buckets = redissonClient.getBuckets().get(bucketNames);

    long bytes = 0L;

    // LinkedHashMap keeps the order in which the buckets were read
    Map<DataProtocolKey, Variant> result = Maps.newLinkedHashMap();
    for (Map.Entry<String, String> entry : buckets.entrySet()) {
      DataProtocolKey key = RedisDriverUtils.toDataProtocolKey(entry.getKey(), keyPrefixColon);
      String json = entry.getValue();
      result.put(key, DriverJsonValueTransformer.fromJsonUntyped(json));
      // As in getAllKeyValuePairsImpl, only the value text is counted toward bytes.
      bytes += getNumBytes(json);
    }

    return new ReadMultipleResponse<>(result, bytes);
  }

  @Override
  protected ReadMultipleResponse<Variant> getKeyValuePairsImpl(String scope, Domain... domain) {
    // Same scope pattern as queryKeysInScopeImpl, with domain filtering added.
    String pattern = RedisDriverUtils.makeBucketName(DataProtocolKey.empty().setScope(scope), keyPrefixColon) + ASTERISK;
    return getKVsFromPattern(pattern, domain);
  }

  private ReadMultipleResponse<Variant> getKVsFromPattern(String pattern, Domain... domain) {
    // An empty varargs array gives an empty set, which disables filtering. Set.of throws on
    // duplicate or null domains.
    Set<Domain> domains = Set.of(domain);
    Map<DataProtocolKey, Variant> keyValuePairs = new HashMap<>();
    long numBytes = 0L;

    List<String> bucketNamesList = new ArrayList<>();
    List<DataProtocolKey> atomicCounterKeys = new ArrayList<>();

    // Collect the matching bucket names so that all values are fetched in one call
    for (String key : redissonClient.getKeys().getKeysByPattern(pattern)) {
      DataProtocolKey dataProtocolKey = RedisDriverUtils.toDataProtocolKey(key, keyPrefixColon);

      // The domain comes from the key's id. Keys from other domains are skipped before any value
      // is fetched.
      if (!domains.isEmpty() && !domains.contains(dataProtocolKey.getId().getDomain())) continue;

      // Counters are split off because they cannot be read through the batched string bucket
      // fetch.
      if (dataProtocolKey.isAtomicCounter()) {
        atomicCounterKeys.add(dataProtocolKey);
      } else {
        bucketNamesList.add(RedisDriverUtils.makeBucketName(dataProtocolKey, keyPrefixColon));
      }
    }

    String[] bucketNames = bucketNamesList.toArray(String[]::new);
    // One batched read for all the non-counter names collected above.
    Map<String, String> buckets = redissonClient.getBuckets().get(bucketNames);

    for (Map.Entry<String, String> entry : buckets.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      DataProtocolKey dpk = RedisDriverUtils.toDataProtocolKey(key, keyPrefixColon);
      keyValuePairs.put(dpk, DriverJsonValueTransformer.fromJsonUntyped(value));
      // Unlike selectMultipleImpl, this total includes the size of the Redis name as well as the
      // value.
      numBytes += getNumBytes(key) + getNumBytes(value);
    }

    for (DataProtocolKey atomicCounterKey : atomicCounterKeys) {
      if (!domains.isEmpty() && !domains.contains(atomicCounterKey.getId().getDomain())) continue;

      // Each counter is read separately and wrapped as an INTEGER Variant.
      Variant value = new Variant(Type.INTEGER.valueOf(getAtomicCounter(atomicCounterKey)));
      keyValuePairs.put(atomicCounterKey, value);

      // The counter is counted as a Java int value, 32 bits (4 bytes)
      numBytes += Integer.BYTES;
    }

    // A HashMap is used here, so the result keeps no particular order.
    return new ReadMultipleResponse<>(keyValuePairs, numBytes);
  }

  /**
   * Package-private, so other classes in this package can reuse the same client and prefix.
   */
  RedissonClient getRedissonClient() {
    return redissonClient;
  }

  String getKeyPrefixColon() {
    return keyPrefixColon;
  }

  @Override
  public DriverType getDriverType() {
    // Marks this driver as the Redis primary driver type.
    return PrimaryDriverType.REDIS;
  }

}
