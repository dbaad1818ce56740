/*
 * Builds DynamoDB items, primary keys and size estimates for stored values. Every item key pairs a
 * partition key made of a fixed prefix plus an optional bracketed scope with a sort key taken from
 * the rest of the key. Values either go in whole as one JSON string under "storedValue", or go
 * attribute by attribute from a dictionary, where timestamps become small nested maps that
 * getTimestampWithTimeZoneFromMap reads back. The byte counts add up attribute values only, never
 * attribute names.
 */
package com.torneno.expr.server.environment.epex.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.AbstractDriver;
import com.torneno.expr.server.environment.epex.DriverValueTransformer;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class DynamoDbUtils {
  private static final DriverValueTransformer jsonTransformer = DriverValueTransformer.create();
  private static final String TIMESTAMP_KEY = "ts";
  private static final String TIMEZONE_KEY = "tz";
  private static final String EPEX_KEY_PREFIX = "epex_";

  /**
   * Shared prefix of every partition key, so each key this class builds starts with "epex_"
   * followed by the configured site id.
   */
  static final String FULL_KEY_PREFIX = EPEX_KEY_PREFIX + DynamoDbConfiguration.SITE_ID;

  private DynamoDbUtils() {
  }

  /**
   * Stores a whole value as one JSON string, keyed the same way as makePrimaryKey, so a lookup
   * with that key finds this item.
   */
  static Item makeItem(DataProtocolKey key, String json) {
    return new Item()
        .withPrimaryKey("partitionKey", DynamoDbUtils.makePartitionKey(key),
            "sortKey", DynamoDbUtils.makeSortKey(key))
        .withString("storedValue", json);
  }

  /**
   * Uses the key id's domain as the sort key instead of makeSortKey, so map items in one scope
   * share a partition and are told apart by domain.
   */
  static Item makeItemForMap(DataProtocolKey key) {
    return new Item()
        .withPrimaryKey("partitionKey", DynamoDbUtils.makePartitionKey(key),
            "sortKey", key.getId().getDomain().toString());
  }

  /**
   * Copies each dictionary entry into its own attribute and returns the summed byte size of the
   * values as written, excluding attribute names. Any value type not handled below throws
   * ScopeStoreRuntimeException, and entries handled before that point stay set on the item.
   */
  static long updateItemFromMap(DataProtocolKey key, ImmutableDictionary map, Item item) {
    Objects.requireNonNull(key);
    Objects.requireNonNull(map);
    Objects.requireNonNull(item);
    long byteSum = 0;
    for (String mapKey : map.getKeys()) {
      Value value = map.getValue(mapKey);
      Object valueToInsert = value.getValue();
      Object insertedValue = valueToInsert;
      Type type = value.getType();

      if (valueToInsert == null) {
        item.with(mapKey, null);
      } else if (valueToInsert instanceof Integer) {
        item = item.withInt(mapKey, (Integer) valueToInsert);
      } else if (valueToInsert instanceof Long) {
        item = item.withLong(mapKey, (Long) valueToInsert);
      } else if (valueToInsert instanceof Double) {
        item = item.withNumber(mapKey, (Double) valueToInsert);
      } else if (valueToInsert instanceof String) {
        item = item.withString(mapKey, (String) valueToInsert);
      } else if (valueToInsert instanceof TimestampWithTimezone) {
        // A timestamp is kept as a two-entry map so that getTimestampWithTimeZoneFromMap can
        // rebuild it from the same keys.
        Map<String, Object> tzMap = new HashMap<>();
        tzMap.put(TIMESTAMP_KEY, ((TimestampWithTimezone) valueToInsert).getTimestamp());
        tzMap.put(TIMEZONE_KEY, ((TimestampWithTimezone) valueToInsert).getTimeZone().toString());
        item.withMap(mapKey, tzMap);
        // The size is measured on the map that was stored, not on the original timestamp object,
        // since the size method cannot measure that type.
        insertedValue = tzMap;
      } else if (valueToInsert instanceof ImmutableDictionary || type.isListType()) {
        String jsonValue = jsonTransformer.toJson(type, valueToInsert);
        item.withString(mapKey, jsonValue);
        insertedValue = jsonValue;
      } else {
        throw new ScopeStoreRuntimeException("Cannot upsert unsupported type");
      }

      byteSum += getNumItemBytes(insertedValue);
    }
    return byteSum;
  }

  /**
   * Estimates stored size by value type: any number counts as 8 bytes, a string counts as
   * AbstractDriver.getNumBytes of it, and a map counts as the sum over its entries of key size
   * plus value size. For example, a map holding "a" mapped to an Integer counts the bytes of "a"
   * plus 8. Null counts as 0, and any other type throws.
   */
  private static long getNumItemBytes(final Object value) {
    if (value == null) {
      return 0;
    }

    long numBytes;
    if (value instanceof Integer
        || value instanceof Long
        || value instanceof Double
        || value instanceof BigDecimal) {
      numBytes = 8;
    } else if (value instanceof String) {
      numBytes = AbstractDriver.getNumBytes((String) value);
    } else if (value instanceof Map.Entry) {
      final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
      numBytes = getNumItemBytes(entry.getKey()) + getNumItemBytes(entry.getValue());
    }  else if (value instanceof Map) {
      final Map<?, ?> mapValue = (Map<?, ?>) value;
      numBytes = mapValue.entrySet().stream().mapToLong(DynamoDbUtils::getNumItemBytes).sum();
    } else {
      throw new IllegalArgumentException("Size of type '" + value.getClass().getSimpleName() + "' is not known.");
    }
    return numBytes;
  }

  /**
   * Sums the value sizes of all attributes on an item, keys included, using the same per-type
   * rules; a null item counts as 0.
   */
  static long getNumItemBytes(Item item) {
    if (item == null) {
      return 0;
    }
    long byteSum = 0;
    for (Object value : item.asMap().values()) {
      byteSum += getNumItemBytes(value);
    }
    return byteSum;
  }

  static TimestampWithTimezone getTimestampWithTimeZoneFromMap(Map<String, Object> map) {
    // Numbers read back through the DynamoDB document API arrive as BigDecimal, so the cast
    // assumes the map came from storage; a missing "ts" entry throws NullPointerException here.
    Double timestamp = ((BigDecimal) map.get(TIMESTAMP_KEY)).doubleValue();
    String timeZone = (String) map.get(TIMEZONE_KEY);
    return new TimestampWithTimezone(timestamp, timeZone);
  }

  static PrimaryKey[] makePrimaryKeys(DataProtocolKey[] keys) {
    PrimaryKey[] primaryKeys = new PrimaryKey[keys.length];
    for (int i = 0; i < keys.length; i++) {
      primaryKeys[i] = makePrimaryKey(keys[i]);
    }
    return primaryKeys;
  }

  static PrimaryKey makePrimaryKey(DataProtocolKey key) {
    return new PrimaryKey(
      "partitionKey",
      makePartitionKey(key),
      "sortKey",
      makeSortKey(key));
  }

  /**
   * For example, a key with scope "s1" yields FULL_KEY_PREFIX followed by "<s1>". Every key
   * without a scope maps to the bare prefix, so all of them share one partition.
   */
  static String makePartitionKey(DataProtocolKey key) {
    StringBuilder sb = new StringBuilder();
    sb.append(FULL_KEY_PREFIX);
    if (key.hasScope()) {
      sb.append('<');
      sb.append(key.getScope());
      sb.append('>');
    }
    return sb.toString();
  }

  static String makeSortKey(DataProtocolKey key) {
    return key.getKeyAsStringWithoutScope();
  }
}
