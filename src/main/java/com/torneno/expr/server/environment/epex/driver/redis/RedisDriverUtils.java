/*
 * Builds Redis names by joining a driver prefix with a DataProtocolKey's string form, and turns
 * names back into keys by cutting off the prefix length. Bucket and atomic-long lookups go through
 * the same name builder, so one key always maps to the same Redis name whatever object type is
 * used.
 */
package com.torneno.expr.server.environment.epex.driver.redis;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.Objects;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;

final class RedisDriverUtils {

  private RedisDriverUtils() {}

  static RAtomicLong getAtomicLong(RedissonClient client, String keyPrefix, DataProtocolKey key) {
    return client.getAtomicLong(makeBucketName(key, keyPrefix));
  }

  static RBucket<String> getBucket(RedissonClient client, String keyPrefix, DataProtocolKey key) {
    return client.getBucket(makeBucketName(key, keyPrefix));
  }

  static String makeBucketName(DataProtocolKey key, String keyPrefix) {
    // requireNonNull throws on a null key instead of producing the text "null" after the prefix.
    return keyPrefix + Objects.requireNonNull(key);
  }

  static String[] makeBucketNames(DataProtocolKey[] keys, String keyPrefix) {
    String[] bucketNames = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      bucketNames[i] = makeBucketName(keys[i], keyPrefix);
    }

    return bucketNames;
  }

  static DataProtocolKey toDataProtocolKey(String redisKey, String keyPrefix) {
    // Only the prefix length is used, not its content. A name shorter than the prefix throws
    // StringIndexOutOfBoundsException.
    return new DataProtocolKey(redisKey.substring(keyPrefix.length()));
  }

}
