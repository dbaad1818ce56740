/*
 * Reads single values, batches and existence checks through the CRUD and batch services. A value
 * is stored in one of two layouts: a "storedValue" attribute on an item under makeSortKey, or a
 * native entry, which is an attribute named by the key's id inside a map item under
 * makeSortKeyForMap. select tries the layout that matches the key's kind first and falls back to
 * the other layout only for keys flagged as migrated. Byte counts are the JSON length for stored
 * values and the whole item size for native reads.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbItemUtils.getJsonValue;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbItemUtils.getVariantFromStorageMap;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbKeyUtils.makeSortKey;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbKeyUtils.makeSortKeyForMap;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driver.ByteConsumer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadMultipleResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadResponse;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

final class DynamoDbReadService {

  /**
   * Taken from the initializer, so the instance is shared with it.
   */
  private final DynamoDbCRUDService crudService;
  /**
   * Created here, one per read service.
   */
  private final DynamoDbBatchOperationService batchOperationService;

  DynamoDbReadService(DynamoDbInitializer initializer) {
    Objects.requireNonNull(initializer);
    this.crudService = initializer.crudService();
    this.batchOperationService = new DynamoDbBatchOperationService(initializer);
  }

  <T> ReadResponse<T> select(DataProtocolKey key, Type<T> type) {
    // Native keys read the map entry first. If it is empty and the key is a migrated non-native
    // type, the storedValue item is tried instead; an empty result from that fallback reports 0
    // bytes, even if the native read consumed some.
    if (AbstractDriver.isNativeType(key)) {
      ReadResponse<T> nativeValueResponse = selectNativeValue(key, type);
      if (nativeValueResponse.value().isEmpty() && AbstractDriver.isMigratedNonNativeType(key)) {
        return crudService.getItem(key, makeSortKey(key)).map(item ->  {
              AttributeValue storageValue = item.get("storedValue");
              String json = getJsonValue(storageValue, key);
              return new ReadResponse<>(key, Box.of(DriverJsonValueTransformer.fromJson(type, json)), AbstractDataProtocol.getNumBytes(json));
            }).orElseGet(() -> ReadResponse.empty(key, 0L));
      } else {
        return nativeValueResponse;
      }
    } else { // value type
      // Value keys read the storedValue item. If it is missing and the key is a migrated native
      // type, the native map entry is returned instead; otherwise the result is empty with 0
      // bytes.
      return crudService.getItem(key, makeSortKey(key)).map(item ->  {
        AttributeValue storageValue = item.get("storedValue");
        String json = getJsonValue(storageValue, key);
        return new ReadResponse<>(key, Box.of(DriverJsonValueTransformer.fromJson(type, json)), AbstractDataProtocol.getNumBytes(json));
      }).or(() -> AbstractDriver.isMigratedNativeType(key) ? Optional.ofNullable(selectNativeValue(key, type)) : Optional.empty())
          .orElseGet(() -> ReadResponse.empty(key, 0L));
    }
  }

  /**
   * Reads the key's entry out of the shared map item. The byte count is the size of the whole
   * item, not just the one entry, and it is taken before checking whether the item exists.
   */
  private <T> ReadResponse<T> selectNativeValue(DataProtocolKey key, Type<T> type) {
    Map<String, AttributeValue> item = crudService.getItem(key, makeSortKeyForMap(key)).orElse(null);
    long bytes = DynamoDbItemUtils.getNumItemBytes(item);

    if (item == null) {
      return ReadResponse.empty(key, bytes);
    }

    AttributeValue storageValue = item.get(key.getId().getKey());

    // The map item can exist without an entry for this id, which also gives an empty response.
    if (storageValue == null) {
      return ReadResponse.empty(key, bytes);
    } else if (storageValue.hasM()) { // native value stored as a map
      return ReadResponse.forRead(key, getVariantFromStorageMap(type, storageValue.m()), bytes);
    } else if (AttributeValue.Type.S == storageValue.type()) { // native value stored as a JSON string
      return ReadResponse.forRead(key, DriverJsonValueTransformer.fromJson(type, storageValue.s()), bytes);
    } else {
      // Only map and string attributes are handled; any other attribute type fails here.
      throw new ScopeStoreRuntimeException("Received unexpected type (" + storageValue.getClass() + ") from Dynamo Item using key: " + key + ". Expected Map or String type.");
    }
  }

  /**
   * An empty array returns at once without calling DynamoDB. Result keys are rebuilt from the
   * items that come back, so a key with no item is simply absent, and values are parsed without a
   * target type.
   */
  ReadMultipleResponse<Variant> selectMultiple(DataProtocolKey[] keys) {
    if (keys.length == 0) {
      return ReadMultipleResponse.empty();
    }
    ByteConsumer bytes = new ByteConsumer();
    Map<DataProtocolKey, Variant> result = new HashMap<>();
    batchOperationService.batchGet(keys).forEach(item -> {
      DataProtocolKey key = DynamoDbKeyUtils.makeDataProtocolKey(item);
      AttributeValue storageValue = item.get("storedValue");
      String json = getJsonValue(storageValue, key);
      bytes.accept(AbstractDataProtocol.getNumBytes(json));
      result.put(key, DriverJsonValueTransformer.fromJsonUntyped(json));
    });

    return new ReadMultipleResponse<>(result, bytes.getBytes());
  }

  /**
   * Checks only the storedValue layout, so a value held only as a native map entry reports false.
   */
  boolean containsKey(DataProtocolKey key) {
    return crudService.getItem(key, makeSortKey(key)).isPresent();
  }
}
