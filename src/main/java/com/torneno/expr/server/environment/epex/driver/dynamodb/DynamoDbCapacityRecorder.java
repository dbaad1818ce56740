package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.metrics.DynamoMetricCollectorImpl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

/**
 * Feeds consumed capacity and successful write counts into the metrics collector under the storage
 * domain's metrics prefix.
 */
final class DynamoDbCapacityRecorder {
  private final StorageDomain storageDomain;

  DynamoDbCapacityRecorder(StorageDomain storageDomain) {
    this.storageDomain = Objects.requireNonNull(storageDomain);
  }

  void recordConsumeCapacity(List<ConsumedCapacity> consumedCapacities, boolean isReadOperation) {
    for (ConsumedCapacity consumedCapacity : consumedCapacities) {
      recordConsumeCapacity(consumedCapacity, isReadOperation);
    }
  }

  void recordConsumeCapacity(ConsumedCapacity consumedCapacity, boolean isReadOperation) {
    // Null when the request did not ask for consumed capacity, and such responses are skipped;
    // capacityUnits itself is passed on as is.
    if (consumedCapacity != null) {
      Double capacityUnits = consumedCapacity.capacityUnits();

      if (isReadOperation) {
        DynamoMetricCollectorImpl.METRICS_COLLECTOR.incrementReadConsumptionUnits(capacityUnits, storageDomain.getMetricsPrefix());
      } else {
        DynamoMetricCollectorImpl.METRICS_COLLECTOR.incrementWriteConsumptionUnits(capacityUnits, storageDomain.getMetricsPrefix());
      }
    }
  }

  /**
   * Subtracts the number of unprocessed items from write attempts to produce the metric total for successful writes.
   * @param response The response from the AWS SDK for batch writing request
   * @param writeRequests The original array of write requests to update DynamoDb
   * @param tableName The table the write requests were sent to
   * @return The response with the metrics recorded
   */
  BatchWriteItemResponse recordSuccessfulWriteCount(BatchWriteItemResponse response, List<WriteRequest> writeRequests, String tableName) {
    // Assumes every write request targeted tableName. For example, 25 requests with 3 left
    // unprocessed record 22; with no entry for the table, all 25 count.
    int successfulWriteCount = writeRequests.size() - response.unprocessedItems().getOrDefault(tableName, Collections.emptyList()).size();
    DynamoMetricCollectorImpl.METRICS_COLLECTOR.recordSuccessfulWriteCount(successfulWriteCount, storageDomain.getMetricsPrefix());
    return response;
  }
}
