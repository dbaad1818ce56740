/*
 * Wraps a DynamoDbClient bound to one table for single-item get, update, put and delete. Each
 * operation sends its request, passes the response's consumed capacity to the capacity recorder
 * (reads flagged true, writes false), and returns the result. Gets are built here as strongly
 * consistent reads, and items whose expireAt time has passed come back empty. Throttling becomes
 * ScopeStoreThrottleException and a missing table becomes ScopeStoreRuntimeException, so for these
 * two cases callers receive the store's own exception types.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreThrottleException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbInfoType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

/**
 * Contains CRUD operations on the items of a DynamoDB table.
 */
final class DynamoDbCRUDService {

  private static final Logger LOG = Logger.getLogger(DynamoDbCRUDService.class);
  private final DynamoDbClient client;
  private final Table table;
  private final DynamoDbCapacityRecorder capacityRecorder;

  /**
   * All three collaborators are required; a null argument fails here with NullPointerException
   * rather than on first use.
   */
  DynamoDbCRUDService(DynamoDbClient client, Table table, DynamoDbCapacityRecorder capacityRecorder) {
    this.client = Objects.requireNonNull(client);
    this.table = Objects.requireNonNull(table);
    this.capacityRecorder = Objects.requireNonNull(capacityRecorder);
  }

  /**
   * Get an item using a strongly consistent read.
   *
   * @param dataProtocolKey The DP key
   * @param keySuffix       The sort key part of the primary key
   * @return The item that was retrieved.
   */
  Optional<Map<String, AttributeValue>> getItem(DataProtocolKey dataProtocolKey, String keySuffix) {
    // Builds the key map from the DP key and suffix, then relies on the map-based overload for
    // expiry and error handling.
    return getItem(DynamoDbKeyUtils.makePrimaryKey(dataProtocolKey, keySuffix));
  }

  /**
   * Get an item using a strongly consistent read. Items whose expiry time has passed are treated as absent.
   *
   * @param primaryKey A primary key matching the attributes of the table
   * @return The item that was retrieved.
   */
  Optional<Map<String, AttributeValue>> getItem(Map<String, AttributeValue> primaryKey) {
    try {
      // The request also asks for TOTAL consumed capacity, so the next line has a value to record.
      GetItemResponse response = client.getItem(makeStronglyConsistentGetItemRequest(primaryKey));
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
      if (response.hasItem()) {
        Map<String, AttributeValue> item = response.item();
        // expireAt is optional: an item without it never expires here.
        AttributeValue timeToLive = item.get("expireAt");

        if (timeToLive == null) {
          // A HashMap copy is returned so callers can change the map without touching the SDK
          // response.
          return Optional.of(new HashMap<>(item));
        }

        // The number is compared with System.currentTimeMillis(), so it holds milliseconds. The
        // comparison is strict: with expireAt 5000, a read at 4999 returns the item and a read at
        // 5000 returns empty.
        long expireAt = Long.parseLong(timeToLive.n());
        if (expireAt > System.currentTimeMillis()) {
          return Optional.of(new HashMap<>(item));
        }
      }
      // Reached both when no item exists and when it has expired; callers cannot tell the two
      // apart.
      return Optional.empty();
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreThrottleException("Driver read throttled due to capacity limits.", e);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    }
  }

  /**
   * Update/insert an item into the connected table.
   *
   * @param updateItemRequest Built request to add to dynamoDB.
   * @return The response from dynamoDB.
   */
  UpdateItemResponse updateItem(UpdateItemRequest updateItemRequest) {
    try {
      UpdateItemResponse response = client.updateItem(updateItemRequest);
      // The caller builds the whole request, including table and conditions. When the request did
      // not ask for consumed capacity the value is null, which the recorder ignores.
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
      return response;
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreThrottleException("Driver write throttled due to capacity limits.", e);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    }
  }

  /**
   * Builds a plain put against the configured table with no condition and no consumed-capacity
   * request, so these writes do not add to the capacity metric.
   */
  void putItem(Map<String, AttributeValue> item) {
    putItem(
        PutItemRequest.builder()
            .tableName(table.getTableName())
            .item(item)
            .build()
    );
  }

  /**
   * The request is sent as given; as with any DynamoDB put, an existing item with the same key is
   * replaced.
   */
  PutItemResponse putItem(PutItemRequest request) {
    try {
      PutItemResponse response = client.putItem(request);
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
      return response;
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreThrottleException("Driver write throttled due to capacity limits.", e);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    }
  }

  DeleteItemResponse deleteItem(DeleteItemRequest deleteItemRequest) {
    try {
      DeleteItemResponse response = client.deleteItem(deleteItemRequest);
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
      return response;
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreThrottleException("Driver write throttled due to capacity limits.", e);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    }
  }

  private GetItemRequest makeStronglyConsistentGetItemRequest(Map<String, AttributeValue> primaryKey) {
    return GetItemRequest.builder()
        .tableName(table.getTableName())
        .key(primaryKey)
        .consistentRead(true)
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
        .build();
  }

  /**
   * Logs the cause at info level and emits a non-sensitive event, then returns an exception that
   * carries only the message, not the SDK cause, leaving the throw to each caller.
   */
  private ScopeStoreRuntimeException tableDoesNotExistException(ResourceNotFoundException e) {
    String message = "Table " + table.getTableName() + " does not exist";
    LOG.info(message, e);
    DynamoDbNonSensitiveLogger.nsInfoDynamoDb(DynamoDbInfoType.TABLE_DOES_NOT_EXIST);
    return new ScopeStoreRuntimeException(message);
  }
}
