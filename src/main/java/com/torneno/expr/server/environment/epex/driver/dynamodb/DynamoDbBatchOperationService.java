/*
 * Runs batched reads, writes and deletes against one DynamoDB table, splitting the input into
 * pages of 100 keys for reads and 25 items for writes. Each page is sent as a batch request, and
 * any unprocessed part is resent with exponential back-off up to the configured retry count.
 * Whatever is still left after that is handled item by item. The capacity reported by every
 * request, batched or single, is passed to the capacity recorder, with reads marked true and
 * writes false. Read results leave out items whose expireAt time has passed, and DynamoDB errors
 * surface as throttle or runtime exceptions.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreThrottleException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

/**
 * Service class that wraps the complexity of the Amazon SDK batch write interfaces
 **/
class DynamoDbBatchOperationService {

    private final DynamoDbClient client;
    private final Table table;
    private final DynamoDbCapacityRecorder capacityRecorder;

    /**
     * Turns a primary key map into a batch delete entry; toWriteRequest below does the same for a
     * put of a full item.
     */
    private final Function<Map<String, AttributeValue>, WriteRequest> toDeleteRequest =
            key -> WriteRequest.builder().deleteRequest(d -> d.key(key)).build();
    private final Function<Map<String, AttributeValue>, WriteRequest> toWriteRequest =
            item -> WriteRequest.builder().putRequest(p -> p.item(item)).build();

    /**
     * Reads can still return items past their expireAt time, so this filter drops them; expireAt
     * is read as epoch milliseconds, and a value equal to the current time already counts as
     * expired because the test is strictly greater.
     */
    private final Predicate<Map<String, AttributeValue>> unexpiredItemsPredicate = foundItem -> {
        AttributeValue timeToLive = foundItem.get("expireAt");
        if (timeToLive == null) {
            return true; // If it does not have an expiration, it cannot be expired
        }
        long expireAt = Long.parseLong(timeToLive.n());
        return expireAt > System.currentTimeMillis();
    };

    DynamoDbBatchOperationService(final DynamoDbInitializer initializer) {
        Objects.requireNonNull(initializer);
        this.client = initializer.dynamoDBClient();
        this.table = initializer.table();
        this.capacityRecorder = initializer.capacityRecorder();
    }

    /**
     * Puts the items in pages of 25, falls back to single puts for items the batch leaves
     * unprocessed, and records the capacity as a write.
     */
    void batchWrite(List<Map<String, AttributeValue>> items) {
        capacityRecorder.recordConsumeCapacity(
                batchMutate(items, toWriteRequest, this::scalarPut),
                false);
    }

    /**
     * Same as batchWrite, but each map is a primary key to delete and the fallback is a single
     * delete.
     */
    void batchDelete(List<Map<String, AttributeValue>> items) {
        capacityRecorder.recordConsumeCapacity(
                batchMutate(items, toDeleteRequest, this::scalarDelete),
                false);
    }


    List<Map<String, AttributeValue>> batchGet(DataProtocolKey[] keys) {
        // Each page's keys are copied out of the array by index range and turned into primary
        // keys.
        return batchGet((index, end) -> DynamoDbKeyUtils.makePrimaryKeys(
                        Arrays.copyOfRange(keys, index, end)),
                keys.length);
    }

    List<Map<String, AttributeValue>> batchGet(
            BiFunction<Integer, Integer, KeysAndAttributes> requestMapper,
            int totalItems) {
        final List<Map<String, AttributeValue>> allItems = new ArrayList<>();
        int i = 0;
        // Walks the range in steps of 100; for 250 items the pages are [0,100), [100,200) and
        // [200,250). Zero items makes no request and returns an empty list.
        while (i < totalItems) {
            // Fetch the keys in pages of 100
            int end = Math.min(i + 100, totalItems);
            allItems.addAll(getBatch(requestMapper.apply(i, end)));
            i += 100;
        }
        return allItems;
    }

    /**
     * Runs a BatchGetItem read-request against DynamoDB. Unprocessed keys are retried with exponential
     * back-off up to the configured number of retries; any keys still unprocessed after that are fetched
     * one by one with consistent reads. Expired items are left out of the result.
     *
     * @param requests The keys that should be fetched
     * @return A (potentially empty) list of the found, unexpired items
     * @throws ScopeStoreRuntimeException If an unexpected error occurs, throws a wrapped runtime exception
     */
    private List<Map<String, AttributeValue>> getBatch(KeysAndAttributes requests) throws ScopeStoreRuntimeException {
        // Configuration is read on each call, so the retry counts and back-off settings are those
        // in effect at that moment.
        final DynamoDbConfiguration configuration = ConfigurationFactory.getConfiguration(DynamoDbConfiguration.class);
        try {
            Map<String, KeysAndAttributes> itemsToGet = Map.of(table.getTableName(), requests);
            final List<Map<String, AttributeValue>> foundItems = new ArrayList<>();
            final List<ConsumedCapacity> consumedCapacities = new ArrayList<>();
            // Each pass resends only the keys the previous response left unprocessed; if the retry
            // count is 0 the loop never runs and every requested key is read singly below.
            for (int i = 0; i < configuration.getMaxBatchGetRetries(); i++) {
                final BatchGetItemResponse resp = client.batchGetItem(BatchGetItemRequest.builder()
                        .requestItems(itemsToGet)
                        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                        .build());
                // Each item is copied into its own HashMap, so the result holds mutable maps
                // independent of the SDK response.
                resp.responses()
                        .getOrDefault(table.getTableName(), List.of())
                        .stream()
                        .filter(unexpiredItemsPredicate)
                        .forEach(item -> foundItems.add(new HashMap<>(item)));
                consumedCapacities.addAll(resp.consumedCapacity());
                final Map<String, KeysAndAttributes> unprocessed = resp.unprocessedKeys();
                itemsToGet = unprocessed;
                if(unprocessed == null || unprocessed.isEmpty()) {
                    break;
                } else {
                    DynamoDbNonSensitiveLogger.nsInfoBatchGetIncomplete(unprocessed.size(), requests.keys().size());
                    // Back-off grows as base × interval^i: with a base of 100 ms and an interval
                    // of 2 the waits are 100, 200 and 400 ms. A wait also follows the last pass
                    // when keys remain, before the fallback starts.
                    sleep(((long) configuration.getBaseBatchGetRetryBackoffMillis()) *
                            (long) Math.pow(configuration.getBatchGetBackoffInterval(), i));
                }
            }

            // Fallback: fetch the still unprocessed keys with individual GETs, recording their consumed capacity
            if(itemsToGet != null) {
                // itemsToGet is empty after a full batch success, so this only reads keys still
                // unprocessed after all passes, each with a consistent read whose capacity is also
                // recorded.
                itemsToGet.forEach((tableName, items) -> items.keys().forEach(key -> {
                    final GetItemResponse response = client.getItem(GetItemRequest.builder()
                            .tableName(tableName)
                            .key(key)
                            .consistentRead(Boolean.TRUE)
                            .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                            .build());
                    consumedCapacities.add(response.consumedCapacity());
                    final Map<String, AttributeValue> foundItem = response.item();
                    // A missing key comes back as an empty item map and is skipped, as is an item
                    // already past its expiry.
                    if(!foundItem.isEmpty() && unexpiredItemsPredicate.test(foundItem)){
                        foundItems.add(new HashMap<>(foundItem));
                    }
                }));
            }
            capacityRecorder.recordConsumeCapacity(consumedCapacities, true);
            return foundItems;
        } catch (final ProvisionedThroughputExceededException e) {
            // This catch must stay before the DynamoDbException one, since the throttling
            // exception is a subtype of it and would otherwise be reported as a generic failure;
            // it also covers the single reads above.
            throw new ScopeStoreThrottleException("Driver read throttled due to capacity limits.", e);
        } catch (final DynamoDbException e) {
            // The count logged and reported is the size of this page, not of the whole batchGet
            // call.
            final int numItems = requests.keys().size();
            DynamoDbNonSensitiveLogger.nsErrorDynamoDbBatchGetError(numItems, e);
            throw new ScopeStoreRuntimeException(
                    "Unable to batch get %s items.".formatted(numItems),
                    e);
        }
    }

    private List<ConsumedCapacity> batchMutate(List<Map<String, AttributeValue>> items,
                                                                                Function<Map<String,AttributeValue>, WriteRequest> mapper,
                                                                                Function<WriteRequest, ConsumedCapacity> scalarOp) {
        final List<ConsumedCapacity> consumedCapacities = new ArrayList<>();
        int numKeysProcessed = 0;
        // Pages of 25 are cut as subList views of the input; for 60 items they are [0,25), [25,50)
        // and [50,60).
        while(numKeysProcessed < items.size()) {
            // Write the items in pages of 25
            int endIndex = Math.min(numKeysProcessed + 25, items.size());
            List<Map<String, AttributeValue>> subList = items.subList(numKeysProcessed, endIndex);
            List<WriteRequest> writeRequests = subList.stream().map(mapper).toList();
            consumedCapacities.addAll(batchMutate(writeRequests, scalarOp));
            numKeysProcessed += 25;
        }
        return consumedCapacities;
    }

    /**
     * Runs a BatchWriteItem request against DynamoDB. Unprocessed items are re-submitted with exponential
     * back-off up to the configured number of retries; any items still unprocessed after that are written
     * one by one with the given scalar operation.
     *
     * @return The capacity consumed by all requests made
     * @throws ScopeStoreRuntimeException If an unexpected error occurs, throws a wrapped runtime exception
     */
    private List<ConsumedCapacity> batchMutate(List<WriteRequest> writeRequests, Function<WriteRequest, ConsumedCapacity> scalarOp)
            throws ScopeStoreRuntimeException {
        final DynamoDbConfiguration configuration = ConfigurationFactory.getConfiguration(DynamoDbConfiguration.class);
        try {
            List<ConsumedCapacity> consumedCapacities = new ArrayList<>();
            List<WriteRequest> toWrite = writeRequests;
            // Each pass resends only the items the previous response left unprocessed for this
            // table; with a retry count of 0 every item goes through scalarOp instead.
            for (int i = 0; i < configuration.getMaxBatchMutateRetries(); i++) {
                final BatchWriteItemRequest batchWriteItemRequest = BatchWriteItemRequest.builder()
                        .requestItems(Map.of(table.getTableName(), toWrite))
                        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                        .build();
                // The write count recorder gets the response and the requests sent in this pass,
                // and the response it returns drives the capacity and unprocessed checks below.
                final BatchWriteItemResponse response = capacityRecorder.recordSuccessfulWriteCount(
                        client.batchWriteItem(batchWriteItemRequest),
                        toWrite,
                        table.getTableName());
                consumedCapacities.addAll(response.consumedCapacity());
                toWrite = response.unprocessedItems().get(table.getTableName());
                if (toWrite == null || toWrite.isEmpty()) {
                    break;
                }
                DynamoDbNonSensitiveLogger.nsInfoBatchWriteIncomplete(toWrite.size(), writeRequests.size());
                // Same back-off as the batch read, for example a base of 50 ms with an interval of
                // 3 waits 50, 150 and 450 ms.
                sleep(((long) configuration.getBaseBatchMutateRetryBackoffMillis()) *
                        (long) Math.pow(configuration.getBatchMutateBackoffInterval(), i));
            }
            // Items still unprocessed after the last pass are written one at a time; a null list
            // means the table had nothing left.
            if(toWrite != null) {
                for(WriteRequest request : toWrite) {
                    final ConsumedCapacity consumedCapacity = scalarOp.apply(request);
                    consumedCapacities.add(consumedCapacity);
                }
            }
            return consumedCapacities;
        } catch (ProvisionedThroughputExceededException e) {
            throw new ScopeStoreThrottleException("Driver write throttled due to capacity limits.", e);
        } catch (final DynamoDbException e) {
            // Reports the size of this page of at most 25 requests.
            final int numItems = writeRequests.size();
            DynamoDbNonSensitiveLogger.nsErrorDynamoDbBatchWriteError(numItems, e);
            throw new ScopeStoreRuntimeException("Unable to batch write %s items.".formatted(numItems), e);
        }
    }


    /**
     * Deletes a single item and returns the capacity it consumed.
     */
    private ConsumedCapacity scalarDelete(WriteRequest request) {
        // Only the key of the delete entry is used; it is sent as a single DeleteItem that returns
        // its total capacity.
        Map<String, AttributeValue> key = request.deleteRequest().key();
        DeleteItemRequest deleteItemRequest = DeleteItemRequest.builder()
                .tableName(table.getTableName())
                .key(key)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL).build();
        DeleteItemResponse deleteItemResponse = client.deleteItem(deleteItemRequest);
        return deleteItemResponse.consumedCapacity();
    }

    /**
     * Puts a single item and returns the capacity it consumed.
     */
    private ConsumedCapacity scalarPut(WriteRequest request) {
        Map<String, AttributeValue> item = request.putRequest().item();
        PutItemRequest putItemRequest = PutItemRequest.builder()
                .tableName(table.getTableName())
                .item(item)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL).build();
        PutItemResponse putItemResponse = client.putItem(putItemRequest);
        return putItemResponse.consumedCapacity();
    }


    private static void sleep(long duration) {
        try {
            // On interrupt the flag is restored and the wait ends early, so the next retry starts
            // without its full back-off.
            Thread.sleep(duration);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
