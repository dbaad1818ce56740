/*
 * Stores EPEx scope data in Redis through a shared Redisson client, naming every Redis object with
 * a fixed prefix, the storage domain and the key's string form. Plain values live as JSON strings
 * in buckets, and counters are Redisson atomic longs under the same naming scheme. The public
 * query helpers keep extra Redis sets and time series of key strings. Map writes go through write,
 * which splits a dictionary into one key per entry and hands each to the insert, update or upsert
 * variant as a MutationFunction. Reads and scans rebuild keys from Redis names by stripping the
 * same prefix.
 */
package com.torneno.expr.server.environment.epex.redis;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.AbstractDriver;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.metrics.DataMetricRecorder;
import com.torneno.redisson.RedissonClientManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RBucket;
import org.redisson.api.RObject;
import org.redisson.api.RSet;
import org.redisson.api.RTimeSeries;
import org.redisson.api.RType;
import org.redisson.api.RedissonClient;

public class RedisDriver extends AbstractDriver {
  private static final String KEY_PREFIX_FIXED = "webapp:epex:";
  /**
   * Computed once in the constructor, and every Redis name this driver builds or strips starts
   * with it: storage domain "abc" gives "webapp:epex:abc:", which is 16 characters.
   */
  private final String keyPrefixColon;

  private final RedissonClient redissonClient;

  public RedisDriver(String storageDomain) {
    super(storageDomain);
    this.keyPrefixColon = KEY_PREFIX_FIXED + storageDomain + ':';
    // The client comes from the process-wide manager; construction stops with
    // IllegalStateException when the manager has none, so no driver exists without a client.
    this.redissonClient = RedissonClientManager.getInstance().getClient();
    if (redissonClient == null) {
      throw new IllegalStateException("Cannot initialize Redis (null Redisson client)");
    }
  }

  @Override
  protected <T> Box<String> selectImpl(DataProtocolKey key, Type<T> type) {
    key.validate();
    RBucket<String> bucket = getBucket(key);
    // A missing bucket yields an empty Box rather than null; otherwise the raw JSON string is
    // returned unparsed.
    if (!bucket.isExists()) {
      return Box.empty();
    }
    String json = bucket.get();
    return Box.of(json);
  }

  @Override
  protected <T> Box<T> selectFromMapImpl(DataProtocolKey key, Type<T> type, DataMetricRecorder r) {
    // Delegates the lookup, then records the JSON size with the metric recorder (zero when the key
    // is absent) before deserializing it with the requested type.
    Box<String> resultJson = selectImpl(key, type);
    if (resultJson.isEmpty()) {
      r.finish(0);
      return Box.empty();
    }
    r.finish(getNumBytes(resultJson.openOrElse("")));
    return Box.of(fromJson(type, resultJson.open()));
  }

  private String[] makeBucketNames(DataProtocolKey[] keys){
    // Names are built position by position, so index i of the result belongs to keys[i].
    String[] bucketNames = new String[keys.length];
    for(int i = 0; i< keys.length; i++){
      bucketNames[i] = makeBucketName(keys[i]);
    }
    return bucketNames;
  }

  private String makeBucketName(DataProtocolKey key){
    return keyPrefixColon + key;
  }

  private RBucket<String> getBucket(DataProtocolKey key){
    return redissonClient.getBucket(makeBucketName(key));
  }

  /**
   * @param keys must be validated (correct length) prior to calling
   * @return a map of all keys that exist (no nulls) to their JSON info
   */
  @Override
  protected Map<DataProtocolKey, String> selectImpl(DataProtocolKey[] keys) {
    String[] bucketNames = makeBucketNames(keys);
    // Redisson's bulk get returns only names that hold a value, so absent keys simply have no
    // entry; each returned name is then stripped of the prefix to rebuild its key.
    Map<String, String> buckets = redissonClient.getBuckets().get(bucketNames);
    return buckets.entrySet().stream()
      .collect(Collectors.toMap(e -> toDataProtocolKey(e.getKey()), Map.Entry::getValue));
  }

  @Override
  protected Set<String> selectAllBasesInScopeImpl(String scope) {
    // The pattern is the name of a key carrying only the scope, plus a wildcard, so it matches
    // every stored name starting with that text; collecting bases into a set folds keys that share
    // a base into one entry.
    String pattern = makeBucketName(DataProtocolKey.empty()
      .setScope(scope)) + "*";
    Set<String> keys = new HashSet<>();
    for(String key : redissonClient.getKeys().getKeysByPattern(pattern)){
      keys.add(toDataProtocolKey(key).getBase());
    }
    return keys;
  }

  private DataProtocolKey toDataProtocolKey(String redisKey) {
    // Inverse of makeBucketName: it drops exactly keyPrefixColon.length() leading characters, so
    // it only fits names produced under this driver's prefix.
    return new DataProtocolKey(redisKey.substring(keyPrefixColon.length()));
  }


  private RAtomicLong getAtomicLong(DataProtocolKey key){
    // Counters use the same naming scheme as JSON buckets, so a counter and a JSON value cannot
    // both live under one key.
    return redissonClient.getAtomicLong(makeBucketName(key));
  }

  @Override
  protected boolean containsKeyImpl(DataProtocolKey key) {
    key.validate();
    return getBucket(key).isExists();
  }

  @Override
  protected void insertImpl(DataProtocolKey key, String jsonValue, AnnotationList annotationList) {
    key.validate();
    RBucket<String> bucket = getBucket(key);
    // setIfAbsent writes only when the name is unused, in a single Redis command, so of two
    // concurrent inserts only one succeeds and the other gets ScopeStoreRuntimeException.
    if (!bucket.setIfAbsent(jsonValue)) {
      throw new ScopeStoreRuntimeException("Cannot insert key, already exists");
    }
  }

  @Override
  protected void insertImpl(DataProtocolKey key, Type<Map> type, ImmutableDictionary value, AnnotationList annotationList, DataMetricRecorder r) {
    write(key, type, value, annotationList, r, this::insertImpl);
  }

  @Override
  protected void updateImpl(DataProtocolKey key, String jsonValue, AnnotationList annotationList) {
    key.validate();
    RBucket<String> bucket = getBucket(key);
    // The mirror rule of insert: the value is written only when the name already holds one;
    // otherwise nothing is written and the call fails.
    if (!bucket.setIfExists(jsonValue)) {
      throw new ScopeStoreRuntimeException("Cannot update key, as key does not exist");
    }
  }

  @Override
  protected void updateImpl(DataProtocolKey key, Type<Map> type, ImmutableDictionary value, AnnotationList annotationList, DataMetricRecorder r) {
    write(key, type, value, annotationList, r, this::updateImpl);
  }

  @Override
  protected void upsertImpl(DataProtocolKey key, String jsonValue, AnnotationList annotationList) {
    key.validate();
    RBucket<String> bucket = getBucket(key);
    // Unconditional overwrite that also creates the key when it is missing.
    bucket.set(jsonValue);
  }

  @Override
  protected void upsertImpl(DataProtocolKey key, Type<Map> type, ImmutableDictionary value, AnnotationList annotationList, DataMetricRecorder r) {
    write(key, type, value, annotationList, r, this::upsertImpl);
  }

  /*
   * Use a functional interface here in order to reuse the same logic in insert, update and upsert when writing a map of
   * keys to values
   */
  private interface MutationFunction {
    void writeKey(DataProtocolKey dataProtocolKey, String json, AnnotationList annotationList);
  }

  private void write(DataProtocolKey key,
                    Type<Map> type, ImmutableDictionary value,
                    AnnotationList annotationList, DataMetricRecorder r,
                    MutationFunction mutator) {
    // Each entry becomes its own key with the incoming key's scope and a base Id made from the
    // domain string of the incoming key's Id plus the entry name, so entry "total" under Id domain
    // D is written to base Id (D, "total"). Each entry is serialized with its own type, written,
    // and reported to the recorder with its byte count. Entries written before a failing mutator
    // call stay stored, and an empty dictionary writes and records nothing.
    for (String mapKey : value.getKeys()) {
      Object valueToInsert = value.getValue(mapKey).getValue();
      Type currType = value.getType(value.getIndex(mapKey));
      DataProtocolKey currKey = DataProtocolKey.empty()
        .setScope(key.getScope())
        .setBase(new Id(key.getId().getDomain().toString(), mapKey));
      String json = toJson(currType, valueToInsert);
      mutator.writeKey(currKey, json, annotationList);
      r.finish(getNumBytes(json));
    }
  }

  @Override
  protected void deleteKeyWithPrefixImpl(DataProtocolKey[] keys) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  protected void deleteKeyOfTypeImpl(DataProtocolKey[] keys, Type[] typeOfKeyValue) {
    // Null or empty input does nothing. All keys are validated before any delete, so a key that
    // validate rejects stops the call with nothing removed.
    if(keys != null && keys.length > 0) {
      for (DataProtocolKey key: keys){
        key.validate();
      }
      for (DataProtocolKey key: keys) {
        // The key itself decides whether its Redis object is a counter or a bucket; both resolve
        // to the same prefixed name.
        RObject bucketOrCounter = key.isAtomicCounter() ? getAtomicLong(key) : getBucket(key);
        bucketOrCounter.delete();
      }
    }
  }

  @Override
  protected int addAndGetImpl(DataProtocolKey key, int delta) {
    key.validate();
    key.validateAtomicCounterKey();
    RAtomicLong atomicLong = getAtomicLong(key);
    // The counter must already exist, for example set up by setAtomicCounterImpl; adding to an
    // absent counter fails instead of creating it.
    if (!atomicLong.isExists()) {
      throw new ScopeStoreRuntimeException("Cannot add to key, as value does not exist");
    }
    // The long result is narrowed with Math.toIntExact, which throws ArithmeticException when it
    // falls outside the int range.
    return Math.toIntExact(atomicLong.addAndGet(delta));
  }

  @Override
  protected void setAtomicCounterImpl(DataProtocolKey key, int value) {
    key.validate();
    key.validateAtomicCounterKey();
    RAtomicLong atomicLong = getAtomicLong(key);
    // Creates or overwrites the counter, which is how a counter comes into being before
    // addAndGetImpl can add to it.
    atomicLong.set(value);
  }

  @Override
  protected int getAtomicCounterImpl(DataProtocolKey key) {
    key.validate();
    key.validateAtomicCounterKey();
    // Same int narrowing as addAndGetImpl, so a stored value beyond the int range throws
    // ArithmeticException.
    return Math.toIntExact(getAtomicLong(key).get());
  }

  /**
   * This is Redis-specific for fast intersections of scans. Not a part of the EPEx API, so not subject to conformity
   * with any other drivers
   *
   * Enter a datastore key into the sets represented by queryableKeys
   * @param queryableKeys
   * @param key
   */
  public void insertQueryableKey(Set<DataProtocolKey> queryableKeys, DataProtocolKey key){
    // Each queryable key names its own Redis set. Adding the target key's string to every one of
    // them is what lets getQueryableKeys return it only when it was added under all the requested
    // sets.
    for (DataProtocolKey queryableKey: queryableKeys){
      addToKeySet(queryableKey, key);
    }
  }

  /**
   * TODO does this need to be special to Redis?
   * Insert a mapping from time to key into the timeseries represented by timeKey
   * @param timeKey
   * @param time
   * @param key
   */
  public void insertTimeQueryableKey(DataProtocolKey timeKey, Timestamp time, DataProtocolKey key){
    RTimeSeries<String, Object> timeSeries = redissonClient.getTimeSeries(makeBucketName(timeKey));
    // The entry is scored by epoch milliseconds from Timestamp.getTime(), and the stored value is
    // the key's string without this driver's prefix.
    timeSeries.add(time.getTime(), key.toString());
  }

  /**
   * Returns all keys that are contained within the insersection of all sets specified by queryableKeys
   * @param queryableKeys
   * @return
   */
  public Set<DataProtocolKey> getQueryableKeys(Set<DataProtocolKey> queryableKeys) {
    Set<String> keyStringSet = getSetIntersection(queryableKeys);
    // Members were stored as plain key strings without the driver prefix, so they parse directly
    // with the DataProtocolKey string constructor; a null or empty input set gives an empty
    // result.
    return keyStringSet.stream()
            .map(DataProtocolKey::new)
            .collect(Collectors.toCollection(HashSet::new));
  }

  /**
   * Returns all datastore keys that have times within the range of startTime to endTime, inclusive
   * Do we need query by list?
   * @param timeKey
   * @param startTime
   * @param endTime
   * @return
   */
  public ArrayList<DataProtocolKey> getTimeQueryableKeys(DataProtocolKey timeKey, Timestamp startTime, Timestamp endTime) {
    ArrayList<String> timeRange = getTimeRange(timeKey, startTime, endTime);
    // Each key string from the time range is parsed back into a key, keeping the order of the
    // range result.
    return timeRange.stream()
            .map(DataProtocolKey::new)
            .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Enter a datastore key into the set represented by a Hash
   * @param setKey
   * @param keyToAdd
   */
  private void addToKeySet(DataProtocolKey setKey, DataProtocolKey keyToAdd) {
    RSet<String> set = redissonClient.getSet(makeBucketName(setKey));
    // Redis sets ignore repeats, so adding the same key twice leaves a single member.
    set.add(keyToAdd.toString());
  }

  /**
   * Returns a set containing the intersection of all values in all sets represented by setKeys
   * @param setKeys
   * @return
   */
  private Set<String> getSetIntersection(Set<DataProtocolKey> setKeys){
    if (setKeys != null && !setKeys.isEmpty()) {
      // Names are gathered in the iteration order of setKeys. The first name only picks the RSet
      // handle, and readIntersection intersects it with every listed name, itself included, so the
      // result holds only members present in all the sets.
      String[] keyStrings = new String[setKeys.size()];
      int i = 0;
      for (DataProtocolKey setKey: setKeys) {
        keyStrings[i] = makeBucketName(setKey);
        i++;
      }
      RSet<String> firstSet = redissonClient.getSet(keyStrings[0]);
      return firstSet.readIntersection(keyStrings);
    }
    return Collections.emptySet();
  }

  /**
   * Returns datastore keys with Timestamps within the range of startTime to endTime, inclusive
   * @param timeKey
   * @param startTime
   * @param endTime
   * @return
   */
  private ArrayList<String> getTimeRange(DataProtocolKey timeKey, Timestamp startTime, Timestamp endTime) {
    RTimeSeries<String, Object> timeSeries = redissonClient.getTimeSeries(makeBucketName(timeKey));
    // Both bounds are converted to epoch milliseconds, matching how insertTimeQueryableKey scored
    // its entries.
    return (ArrayList<String>) timeSeries.range(startTime.getTime(), endTime.getTime());
  }

  /**
   * Deletes all keys under this driver's key prefix
   */
  public void deleteEverythingUnderDriverControl(){
    //TODO batch?
    redissonClient.getKeys().deleteByPattern(keyPrefixColon + "*");
  }


  @Override
  protected void uploadFromJsonImpl(DataProtocolKey key, String jsonValue) {
    // Same conditional write as insertImpl, so loading a key that is already present fails instead
    // of overwriting it.
    if (!getBucket(key).setIfAbsent(jsonValue)) {
      throw new ScopeStoreRuntimeException("Cannot insert key, already exists");
    }
  }

  @Override
  protected void downloadJsonIntoMapImpl(BiConsumer<DataProtocolKey,String> keyAndJsonConsumer) {
    // A limit of Integer.MAX_VALUE lets the scan visit every name under this driver's prefix.
    Iterable<String> keysWithLimit = redissonClient.getKeys().getKeysWithLimit(keyPrefixColon + "*", Integer.MAX_VALUE);
    for (String key : keysWithLimit) {
      String loadKey = key.substring(keyPrefixColon.length());
      DataProtocolKey dataProtocolKey = new DataProtocolKey(loadKey);
      // Counters and any Redis object whose type is known and not a plain object, such as the
      // query sets and time series, are skipped, so the consumer receives JSON buckets paired with
      // the keys rebuilt from their names.
      if (dataProtocolKey.isAtomicCounter()){
        continue;
      }
      RType keyType = redissonClient.getKeys().getType(key);
      if (keyType != null && keyType != RType.OBJECT) {
        continue;
      }
      RBucket<String> bucket = redissonClient.getBucket(key);
      String loadValue = bucket.get();
      keyAndJsonConsumer.accept(dataProtocolKey, loadValue);
    }
  }

  @Override
  public String getDriverName() {
      return "redis";
  }

}
