/*
 * Writes driver values to the DynamoDB table through the CRUD service in one of two shapes. Native
 * requests become an UpdateItem whose SET expression is built from the value, and report the
 * expression builder's byte size. Other requests become a PutItem of a whole item, optionally
 * compressed, and report the byte count of the request's string value. Insert and update add
 * conditions so that an existing or missing key fails with ScopeStoreRuntimeException, plain
 * upserts carry no condition, and the NonPointer variants put with the pointer condition and turn
 * a failed check into a zero-byte response.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverExpirationRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverWriteRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbErrorType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

/**
 * Service to handle DynamoDB write requests.
 */
class DynamoDbWriteService {

  private static final Logger LOG = Logger.getLogger(DynamoDbWriteService.class);

  protected final DynamoDbConfiguration dynamoConfig;

  protected final DynamoDbCRUDService crudService;

  protected final Table table;

  /**
   * Table, configuration and CRUD service are read once from the initializer, so every request
   * from this service targets the same table name.
   */
  DynamoDbWriteService(DynamoDbInitializer dynamoDbInitializer) {
    Objects.requireNonNull(dynamoDbInitializer);

    this.table = dynamoDbInitializer.table();
    this.dynamoConfig = dynamoDbInitializer.configuration();
    this.crudService = dynamoDbInitializer.crudService();
  }

  <T> MutateResponse insert(DriverWriteRequest<T> request) {
    long bytes;
    // Native requests get their condition from the NATIVE_INSERT_CONDITION resolver, while puts
    // use ATTRIBUTE_NOT_EXISTS directly; either way a key that is already stored surfaces as
    // ScopeStoreRuntimeException.
    if (request.isRequestNative()) {
      bytes = updateItemRequest(
          request,
          "Cannot insert key, already exists.",
          DynamoDbConstants.ATTRIBUTE_NOT_EXISTS,
          DynamoDbConstants.NATIVE_INSERT_CONDITION
      );
    } else {
      bytes = putItemRequest(
          request,
          "Cannot insert key, already exists.",
          DynamoDbConstants.ATTRIBUTE_NOT_EXISTS,
          false
      );
    }
    return new MutateResponse(bytes, request.getKey());
  }

  <T> MutateResponse update(DriverWriteRequest<T> request) {
    long bytes;
    // Mirrors insert with the exists condition, so writing a key that is not stored fails with
    // ScopeStoreRuntimeException.
    if (request.isRequestNative()) {
      bytes = updateItemRequest(
          request,
          "Cannot update key, as key does not exist.",
          DynamoDbConstants.ATTRIBUTE_EXISTS,
          DynamoDbConstants.NATIVE_UPDATE_CONDITION
      );
    } else {
      bytes = putItemRequest(
          request,
          "Cannot update key, as key does not exist.",
          DynamoDbConstants.ATTRIBUTE_EXISTS,
          false
      );
    }
    return new MutateResponse(bytes, request.getKey());
  }

  <T> MutateResponse updateNonPointerValue(DriverWriteRequest<T> request) {
    long bytes;
    // The put path passes throwOriginalException true, so the raw ConditionalCheckFailedException
    // reaches the catch below and becomes MutateResponse(0L), which carries no key.
    try {
      if (request.isRequestNative()) {
        bytes = updateItemRequest(
            request,
            "Cannot update key, as key does not exist.",
            DynamoDbConstants.ATTRIBUTE_EXISTS,
            DynamoDbConstants.NATIVE_UPDATE_CONDITION
        );
      } else {
        // Only write non-pointer values.
        bytes = putItemRequest(
            request,
            "Cannot update key, as key does not exist.",
            DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_POINTER,
            true
        );
      }
    } catch (ConditionalCheckFailedException e) {
      // If update fails due to failed condition check transform exception into response
      return new MutateResponse(0L);
    }
    return new MutateResponse(bytes, request.getKey());
  }

  <T> MutateResponse upsertNonPointerValue(DriverWriteRequest<T> request) {
    long bytes;
    // The native path has no condition, so only the put path can fail its check, and that failure
    // returns a zero-byte response instead of throwing.
    try {
      if (request.isRequestNative()) {
        bytes = updateItemRequest(
            request,
            "Cannot perform upsert on key.",
            null,
            null
        );
      } else {
        // Only write non-pointer values.
        bytes = putItemRequest(
            request,
            "Cannot perform upsert on key.",
            DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_POINTER,
            true
        );
      }
    } catch (ConditionalCheckFailedException e) {
      return new MutateResponse(0L);
    }
    return new MutateResponse(bytes, request.getKey());
  }

  <T> MutateResponse upsertWithExpirationNonPointer(DriverExpirationRequest<T> request) {
    long bytes;
    // Native requests go through the update path with the delete config and no condition; other
    // requests become a conditional put carrying the time-to-live attribute.
    try {
      if (request.isRequestNative()) {
        bytes = updateItemWithExpirationRequest(request);
      } else {
        // Only write non-pointer values.
        bytes = updateItemWithExpirationRequest(
            DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_POINTER,
            request,
            true
        );
      }
    } catch (ConditionalCheckFailedException e) {
      return new MutateResponse(0L);
    }
    return new MutateResponse(bytes, request.getKey());
  }

  <T> MutateResponse upsert(DriverWriteRequest<T> request) {
    long bytes;
    // Neither path passes a condition, so the write succeeds whether or not the key is already
    // stored.
    if (request.isRequestNative()) {
      bytes = updateItemRequest(
          request,
          "Cannot perform upsert on key.",
          null,
          null
      );
    } else {
      bytes = putItemRequest(
          request,
          "Cannot perform upsert on key.",
          null,
          false
      );
    }
    return new MutateResponse(bytes, request.getKey());
  }

  <T> MutateResponse upsertWithExpiration(DriverExpirationRequest<T> request) {
    long bytes;
    // Both paths attach the request's delete config, and neither carries a condition.
    if (request.isRequestNative()) {
      bytes = updateItemWithExpirationRequest(request);
    } else {
      bytes = updateItemWithExpirationRequest(
          null,
          request,
          false
      );
    }
    return new MutateResponse(bytes, request.getKey());
  }

  /**
   * A null conditionExpression leaves the put unconditional. throwOriginalException decides in
   * sendRequest whether a failed condition propagates as is or becomes ScopeStoreRuntimeException.
   */
  private long putItemRequest(
      DriverWriteRequest<?> driverWriteRequest,
      String conditionalErrorMessage,
      String conditionExpression,
      boolean throwOriginalException) {
    // First, build a map out of this request.
    Map<String, AttributeValue> item = makeItemFromRequest(driverWriteRequest);
    PutItemRequest.Builder builder = putRequestBuilderFromItem(item);
    if (conditionExpression != null) {
      builder.conditionExpression(conditionExpression);
    }
    return sendRequest(
        driverWriteRequest,
        conditionalErrorMessage,
        builder,
        throwOriginalException
    );
  }

  /**
   * The time-to-live attribute is added to the item before the item goes into the builder, and the
   * condition is set even when null, which leaves the put unconditional.
   */
  private long updateItemWithExpirationRequest(
      String conditionalExpression,
      DriverExpirationRequest<?> driverExpirationRequest,
      boolean throwOriginalException) {
    // First, build a map out of this request.
    Map<String, AttributeValue> item = makeItemFromRequest(driverExpirationRequest);
    DynamoDbItemUtils.addTimeToLiveAttribute(item, driverExpirationRequest.getDeleteConfig());
    PutItemRequest.Builder builder = putRequestBuilderFromItem(item);
    builder.conditionExpression(conditionalExpression);
    return sendRequest(
        driverExpirationRequest,
        "Cannot perform upsert on key.",
        builder,
        throwOriginalException
    );
  }

  @NotNull
  private Map<String, AttributeValue> makeItemFromRequest(DriverWriteRequest<?> driverWriteRequest) {
    // Compression is a configuration switch; both helpers build the full attribute map from the
    // request.
    return dynamoConfig.isCompressionEnabled()
        ? DynamoDbItemUtils.makeCompressedItem(driverWriteRequest)
        : DynamoDbItemUtils.makeItem(driverWriteRequest);
  }

  private PutItemRequest.Builder putRequestBuilderFromItem(Map<String, AttributeValue> item) {
    // TOTAL asks DynamoDB to report consumed capacity for each put.
    return PutItemRequest.builder()
        .tableName(this.table.getTableName())
        .item(item)
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
  }

  /**
   * Returns the builder's update byte size rather than anything from the response, so the count
   * reflects the SET expression that was sent.
   */
  private <T> long updateItemRequest(
      DriverWriteRequest<T> request,
      String conditionalErrorMessage,
      String conditionExpression,
      BiFunction<String, Set<String>, String> nativeExpressionResolver) {
    DynamoDbSetExpressionBuilder expressionBuilder = makeNativePutItemExpression(request);
    updateItemRequest(
        request.getKey(),
        expressionBuilder,
        conditionalErrorMessage,
        conditionExpression,
        nativeExpressionResolver
    );
    return expressionBuilder.getUpdateByteSize();
  }

  private <T> long updateItemWithExpirationRequest(DriverExpirationRequest<T> request) {
    DynamoDbSetExpressionBuilder expressionBuilder = makeNativePutItemExpression(request);
    // The delete config goes into the same expression so the time-to-live is set in the single
    // update; no condition is applied.
    expressionBuilder.setDeleteConfig(request.getDeleteConfig());
    updateItemRequest(
        request.getKey(),
        expressionBuilder,
        null,
        null,
        null
    );
    return expressionBuilder.getUpdateByteSize();
  }

  /**
   * A MAP value adds one SET update per dictionary entry; any other type writes the value under a
   * single field named by the key's id key. A MAP request whose value is not an
   * ImmutableDictionary fails the cast.
   */
  private DynamoDbSetExpressionBuilder makeNativePutItemExpression(DriverWriteRequest<?> request) {
    DynamoDbSetExpressionBuilder expressionBuilder = new DynamoDbSetExpressionBuilder();
    DataProtocolKey key = request.getKey();
    Value<?> value = request.getValue();
    if (request.getType().equals(Type.MAP)) {
      ImmutableDictionary valueMap = (ImmutableDictionary) value.getValue();
      expressionBuilder.addMapUpdates(valueMap);
    } else {
      expressionBuilder.addFieldUpdate(key.getId().getKey(), value);
    }
    return expressionBuilder;
  }

  private void updateItemRequest(
      DataProtocolKey key,
      DynamoDbSetExpressionBuilder updateExpression,
      String conditionalErrorMessage,
      String conditionExpression,
      BiFunction<String, Set<String>, String> nativeExpressionResolver) {
    // The primary key includes the sort key from makeSortKeyForMap. The attribute name and value
    // maps come from the same builder as the SET expression, so their placeholders match.
    UpdateItemRequest.Builder request = UpdateItemRequest.builder()
        .tableName(this.table.getTableName())
        .key(DynamoDbKeyUtils.makePrimaryKey(key, DynamoDbKeyUtils.makeSortKeyForMap(key)))
        .updateExpression(updateExpression.getExpression())
        .expressionAttributeNames(updateExpression.getAttributeNameMap())
        .expressionAttributeValues(updateExpression.getAttributeValueMap())
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
    // The resolver runs only when a condition is given and receives the placeholder names used by
    // the SET expression; a non-null condition therefore requires a non-null resolver.
    if (conditionExpression != null) {
      request.conditionExpression(nativeExpressionResolver.apply(conditionExpression, updateExpression.getAttributeNameMap().keySet()));
    }
    try {
      this.crudService.updateItem(request.build());
    } catch (ConditionalCheckFailedException e) {
      // The update path always wraps a failed condition and keeps the original as the cause.
      throw new ScopeStoreRuntimeException(conditionalErrorMessage, e);
    }
  }

  private long sendRequest(
      DriverWriteRequest<?> driverWriteRequest,
      String conditionalErrorMessage,
      PutItemRequest.Builder builder,
      boolean throwOriginalException) {
    PutItemRequest request = builder.tableName(this.table.getTableName()).build();
    try {
      this.crudService.putItem(request);
      // The reported size is the byte count of the request's string value, not of the stored and
      // possibly compressed item.
      return AbstractDataProtocol.getNumBytes(driverWriteRequest.getStringValue());
    } catch (Exception e) {
      // Callers that handle ConditionalCheckFailedException themselves set this flag, so they
      // receive the raw exception.
      if (throwOriginalException) {
        throw e;
      }
      // A failed condition is logged with its cause but rethrown as ScopeStoreRuntimeException
      // carrying only the message; other failures propagate unchanged.
      if (e instanceof ConditionalCheckFailedException) {
        LOG.error(conditionalErrorMessage, e);
        DynamoDbNonSensitiveLogger.nsErrorDynamoDb(DynamoDbErrorType.WRITE_FAILED_CONDITION_CHECK, e);
        throw new ScopeStoreRuntimeException(conditionalErrorMessage);
      }
      throw e;
    }
  }
}
