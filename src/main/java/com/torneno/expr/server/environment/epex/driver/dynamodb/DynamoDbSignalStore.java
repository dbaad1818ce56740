/*
 * Stores control signals in DynamoDB under one fixed partition key, with a sort key for each
 * control domain. Writes are converted to items and sent through the batch service; reads query
 * that whole partition with consistent reads and drop expired items. Removal either deletes the
 * item or gives it an "expireAt" expiry. Each call that uses a request built here records its
 * consumed capacity, and writes and reads report the byte size of the signals they handle.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.control.AbstractSignalStore;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ReadSignalResponse;
import com.torneno.expr.server.environment.epex.driver.ByteConsumer;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

/**
 * Implementation of the signal store that uses DynamoDB as its storage driver.
 */
public class DynamoDbSignalStore extends AbstractSignalStore {
  private final DynamoDbClient client;
  private final Table table;
  private final DynamoDbInitializer initializer;
  private final DynamoDbCapacityRecorder capacityRecorder;
  private final DynamoDbBatchOperationService batchOperationService;

  /**
   * The table, client and capacity recorder all come from the initializer, which must not be null.
   */
  public DynamoDbSignalStore(StorageDomain storageDomain, DynamoDbInitializer initializer) {
    super(storageDomain);
    Objects.requireNonNull(initializer);

    this.table = initializer.table();
    this.client = initializer.dynamoDBClient();
    this.initializer = initializer;
    this.capacityRecorder = initializer.capacityRecorder();
    this.batchOperationService = new DynamoDbBatchOperationService(initializer);
  }

  @Override
  public long writeSignalsImpl(Collection<ControlSignal> signals) {
    ByteConsumer byteConsumer = new ByteConsumer();

    // The stream is consumed in full before batchWrite, so byteConsumer already holds the total
    // for every signal when the write starts.
    List<Map<String, AttributeValue>> items = signals.stream()
        .map(signal -> DynamoDbItemUtils.makeControlSignalItem(signal, byteConsumer)).toList();

    this.batchOperationService.batchWrite(items);

    return byteConsumer.getBytes();
  }

  @Override
  public ReadSignalResponse getSignalsImpl() {
    // Selects every item in the control-signal partition. The filter constant is bound to ":e",
    // set to the current time, to leave out expired items.
    QueryRequest queryRequest = QueryRequest.builder()
        .tableName(this.table.getTableName())
        .keyConditionExpression("partitionKey = :partition_key")
        .filterExpression(DynamoDbConstants.FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION)
        .expressionAttributeValues(
            Map.of(":partition_key",
                DynamoDbConstants.controlSignalPartitionKeyAttribute,
                ":e", DynamoDbAttributeUtils.getCurrentTimeMillisAttribute()))
        .consistentRead(true) // we do not want to miss signals that are recent.
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
        .build();

    List<ControlSignal> results = new ArrayList<>();
    ByteConsumer totalBytes = new ByteConsumer();

    // The paginator fetches every page. Items with no "storedValue" attribute are skipped, and
    // capacity is recorded once per page.
    this.client.queryPaginator(queryRequest)
        .forEach(response -> {
          for (Map<String, AttributeValue> item : response.items()) {
            DynamoDbSignalStoreUtils.getControlSignal(
                    item.get("storedValue"),
                    totalBytes)
                .ifPresent(results::add);
          }

          this.capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
        });

    return new ReadSignalResponse(totalBytes.getBytes(), results);
  }

  @Override
  public void removeSignalImpl(ControlDomain controlDomain) {
    // The sort key comes from the control domain, so this deletes that domain's single signal
    // item.
    DeleteItemRequest deleteItemRequest = DeleteItemRequest.builder()
        .tableName(this.table.getTableName())
        .key(DynamoDbSignalStoreUtils.controlSignalPrimaryKey(controlDomain))
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
        .build();

    try {
      DeleteItemResponse response = client.deleteItem(deleteItemRequest);
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
    } catch (ProvisionedThroughputExceededException e) {
      // Only throttling is wrapped; any other client exception propagates unchanged.
      throw new ScopeStoreRuntimeException("Driver write throttled due to capacity limits.", e);
    }
  }

  @Override
  public void removeSignalWithTTLImpl(ControlDomain controlDomain, Timestamp ttlTimestamp) {
    // Reuses the set-expression builder only for the expiry. "expireAt" is a literal name, so the
    // request needs no attribute name map.
    DynamoDbSetExpressionBuilder ttlExpression = new DynamoDbSetExpressionBuilder();
    ttlExpression.setTtlFromTimestamp(ttlTimestamp.getTime());

    // If no item has this key, DynamoDB's UpdateItem creates one that holds only the key
    // attributes and "expireAt".
    UpdateItemRequest updateItemRequest = UpdateItemRequest.builder()
        .tableName(this.table.getTableName())
        .key(DynamoDbSignalStoreUtils.controlSignalPrimaryKey(controlDomain))
        .updateExpression(ttlExpression.getExpression())
        .expressionAttributeValues(ttlExpression.getAttributeValueMap())
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
        .build();

    try {
      UpdateItemResponse response = client.updateItem(updateItemRequest);
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreRuntimeException("Driver write throttled due to capacity limits.", e);
    }
  }

  @Override
  protected String getSignalStoreName() {
    return PrimaryDriverType.DYNAMODB.getName();
  }

  DynamoDbInitializer getInitializer() {
    return this.initializer;
  }
}
