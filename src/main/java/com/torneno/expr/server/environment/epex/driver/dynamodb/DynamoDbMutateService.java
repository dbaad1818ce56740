/*
 * Deletes or expires single-item keys, building each primary key from its data key and dropping
 * duplicates first. Immediate deletes of a key set go through one batch delete. Expiry updates and
 * non-pointer deletes go item by item with a condition expression, and a failed condition moves
 * that key to the unprocessed list instead of stopping the loop. The CRUD service and table come
 * from DynamoDbWriteService.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeToLiveRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

final class DynamoDbMutateService extends DynamoDbWriteService {
  private final DynamoDbBatchOperationService batchOperationService;

  DynamoDbMutateService(DynamoDbInitializer initializer) {
    super(initializer);
    this.batchOperationService = new DynamoDbBatchOperationService(initializer);
  }

  /**
   * Deletes the keys immediately, or sets the TTL on existing keys, depending on the delete config.
   *
   * @param keys         the keys to delete.
   * @param deleteConfig the config value on how to delete the key(s).
   * @return the response with the processed and unprocessed keys.
   */
  DeleteResponse deleteKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    if (keys == null || keys.length == 0) {
      // The response echoes the input array, which may be null, and reports no unprocessed keys.
      return new DeleteResponse(0L, 0L, keys, new DataProtocolKey[0]);
    }
    List<Map<String, AttributeValue>> primaryKeys = Arrays.stream(keys)
            .map(DynamoDbMutateService::makePrimaryKey)
            .distinct()
            .toList();
    if (deleteConfig.isDeleted()) {
      batchOperationService.batchDelete(primaryKeys);
      // The response is built from the caller's array, so every input key, duplicates included, is
      // reported as processed.
      return DeleteResponse.forDelete(keys, new DataProtocolKey[0]);
    }
    // UpdateItem would otherwise create missing items; the condition passed here decides which
    // existing items get the expiry.
    return setTimeToLive(primaryKeys, deleteConfig, DynamoDbConstants.ATTRIBUTE_EXISTS);
  }

  /**
   * Deletes, or sets the TTL on, only those keys that are not pointers.
   * Keys that fail the condition are reported as unprocessed.
   *
   * @param keys         the keys to delete.
   * @param deleteConfig the config value on how to delete the key(s).
   * @return the response with the processed and unprocessed keys.
   */
  DeleteResponse deleteNonPointerKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    List<Map<String, AttributeValue>> primaryKeys = Arrays.stream(keys)
            .map(DynamoDbMutateService::makePrimaryKey)
            .distinct()
            .toList();
    if (!deleteConfig.isDeleted()) {
      // Expiry uses the same pointer condition as the delete branch, so pointer items are reported
      // unprocessed either way.
      return setTimeToLive(primaryKeys, deleteConfig, DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_POINTER);
    }
    List<DataProtocolKey> processedKeys = new ArrayList<>();
    List<DataProtocolKey> unProcessedKeys = new ArrayList<>();
    for (Map<String, AttributeValue> primaryKey : primaryKeys) {
      // Reported keys are rebuilt from the primary key, so the result holds one key per distinct
      // item, not the caller's objects.
      DataProtocolKey key = DynamoDbKeyUtils.makeDataProtocolKey(primaryKey);
      try {
        crudService.deleteItem(DeleteItemRequest.builder()
                .key(primaryKey)
                .conditionExpression(DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_POINTER)
                .tableName(table.getTableName()).build());
        processedKeys.add(key);
      } catch (ConditionalCheckFailedException ce) {
        unProcessedKeys.add(key);
      }
    }
    return DeleteResponse.forDelete(processedKeys, unProcessedKeys);
  }

  private DeleteResponse setTimeToLive(
          List<Map<String, AttributeValue>> primaryKeys,
          DeleteConfig deleteConfig,
          String conditionExpression) {
    OptionalLong expireDate = deleteConfig.getDeleteAfterTimestampEpochMilli();
    // Throws before any update when no timestamp is set, and the one value map is shared by all
    // updates.
    Map<String, AttributeValue> timeToLiveValue = Map.of(":e", DynamoDbAttributeUtils.attributeValue(expireDate.orElseThrow(AutoscaledProcessTimeToLiveRuntimeException::new)));
    List<DataProtocolKey> processedKeys = new ArrayList<>();
    List<DataProtocolKey> unProcessedKeys = new ArrayList<>();
    for (Map<String, AttributeValue> primaryKey : primaryKeys) {
      DataProtocolKey key = DynamoDbKeyUtils.makeDataProtocolKey(primaryKey);
      try {
        crudService.updateItem(UpdateItemRequest.builder()
                .tableName(table.getTableName())
                .key(primaryKey)
                .conditionExpression(conditionExpression)
                .updateExpression("set expireAt = :e")
                .expressionAttributeValues(timeToLiveValue)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                .build());
        processedKeys.add(key);
      } catch (ConditionalCheckFailedException ce) {
        unProcessedKeys.add(key);
      }
    }
    return DeleteResponse.forDelete(processedKeys, unProcessedKeys);
  }

  private static Map<String, AttributeValue> makePrimaryKey(DataProtocolKey key) {
    // Native-type keys that are not atomic counters use the map primary-key layout; all other keys
    // use the regular one.
    return AbstractDriver.isNativeType(key) && !key.isAtomicCounter()
            ? DynamoDbKeyUtils.makePrimaryKeyForMap(key)
            : DynamoDbKeyUtils.makePrimaryKey(key);
  }
}
