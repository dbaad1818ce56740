package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.paginators.QueryIterable;
import software.amazon.awssdk.services.dynamodb.paginators.ScanIterable;

/**
 * Reads every page of a query or scan, records consumed capacity per page, and rethrows throttling
 * as ScopeStoreRuntimeException.
 */
final class DynamoDbPaginationService {

  private static final String THROTTLE_ERROR_MESSAGE = "Driver read throttled due to capacity limits.";

  private final DynamoDbClient client;
  private final DynamoDbCapacityRecorder capacityRecorder;

  DynamoDbPaginationService(final DynamoDbInitializer initializer) {
    Objects.requireNonNull(initializer);

    this.client = initializer.dynamoDBClient();
    this.capacityRecorder = initializer.capacityRecorder();
  }

  /**
   * Paginates accross all items for a provided query
   *
   * @param queryRequest The query to conduct
   * @return A list of all items that match the provided query
   */
  List<Map<String, AttributeValue>> paginateItems(final QueryRequest queryRequest) {
    final List<Map<String, AttributeValue>> results = new ArrayList<>();

    // QUERY request based pagination
    QueryIterable pagination = client.queryPaginator(queryRequest);
    try {
      for (QueryResponse response : pagination) {
        // Each item is copied into its own HashMap, so callers get mutable maps separate from the
        // response.
        response.items().forEach((item -> results.add(new HashMap<>(item))));
        capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
      }
      return results;
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreRuntimeException(THROTTLE_ERROR_MESSAGE, e);
    }
  }

  /**
   * Limit based paginate items method to stop pagination when limit has been reached
   *
   * @param queryRequest The query to conduct
   * @param limit The limit to reach before stopping
   * @return Resulting list of items from query
   */
  List<Map<String, AttributeValue>> paginateItemsWithLimit(final QueryRequest queryRequest, final long limit) {
    final List<Map<String, AttributeValue>> results = new ArrayList<>();

    // QUERY request based pagination
    try {
      final QueryIterable pagination = client.queryPaginator(queryRequest);
      for (QueryResponse response : pagination) {
        // Capacity is recorded before any item is looked at, so a page that is only partly used is
        // still counted in full.
        capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
        for (Map<String, AttributeValue> item : response.items()) {
          // if limit is reached, break
          if (results.size() >= limit) {
            // Returning here stops any further page requests.
            return results;
          }
          results.add(new HashMap<>(item));
        }
      }
      return results;
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreRuntimeException(THROTTLE_ERROR_MESSAGE, e);
    }
  }

  /**
   * Paginates accross all items for a provided scan
   *
   * @param scanRequest The scan to conduct
   * @return A list of all items that match the provided scan
   */
  List<Map<String, AttributeValue>> paginateItems(final ScanRequest scanRequest) {
    final List<Map<String, AttributeValue>> results = new ArrayList<>();

    // SCAN request based pagination
    ScanIterable pagination = client.scanPaginator(scanRequest);
    try {
      for (ScanResponse response : pagination) {
        // Same per-item copy as in the query path.
        response.items().stream()
            .map(HashMap::new)
            .forEach(results::add);
        capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
      }
      return results;
    } catch (ProvisionedThroughputExceededException e) {
      throw new ScopeStoreRuntimeException(THROTTLE_ERROR_MESSAGE, e);
    }

  }


}
