package com.torneno.expr.server.environment.epex.searchserver;

import java.time.Instant;
import java.util.List;

/**
 * Documents stored through this service carry an id of bucket epoch millis, underscore and model
 * uuid, unless one was set explicitly. That gives one id per model and bucket. Every range query
 * includes both startBucket and endBucket. getUpdatedAggregationsWithNewEvent in
 * ProcessHistoryAggregationsDocument adds one event's counts to an existing document, which may be
 * null. A document read through getAggregationsDocumentByModelAndBucket can be merged there and
 * passed back to upsertAggregationsDocument. Document counts are sums, so a caller that merges the
 * same event twice counts it twice. Results built with fromAggregatedTv carry a time bucket of the
 * moment of conversion, not the queried range. They also carry a document id that was set
 * explicitly rather than generated. Callers should not rely on those two fields for totals.
 */
public interface ProcessHistoryAggregationsSearchService {
  /**
   * Add a new aggregation document to the aggregations service.
   */
  public void upsertAggregationsDocument(ProcessHistoryAggregationsDocument summarizedMetrics);

  /**
   * Add multiple new aggregated document to the aggregations service.
   */
  public void bulkUpsertAggregationsDocuments(List<ProcessHistoryAggregationsDocument> processHistoryDocuments);

  /**
   * Retrieves an aggregated document for the process model and time bucket entered.
   *
   * @param processModelUuid The UUID of the process model we want aggregate data for.
   * @param timeBucket The timeBucket we want the data for.
   */
  public ProcessHistoryAggregationsDocument getAggregationsDocumentByModelAndBucket(String processModelUuid,
                                                                        Instant timeBucket);

  /**
   * Retrieve all the aggregated data for a specific timeBucket.
   *
   * @param timeBucket The timeBucket we want the data for.
   */
  public List<ProcessHistoryAggregationsDocument> getAggregationsDocumentsByBucket(Instant timeBucket);

  /**
   * Get the range of aggregated data between the start and end interval, including start and end.
   *
   * @param startBucket A inclusive start timestamp.
   * @param endBucket An inclusive end timestamp.
   * @return A list of summaries.
   */
  public List<ProcessHistoryAggregationsDocument> getAggregationsByBucketRange(Instant startBucket,
                                                                Instant endBucket);

  /**
   * Get the range of aggregated data between the start and end interval, for the process models specified,
   * including start and end.
   *
   * @param startBucket A inclusive start timestamp.
   * @param endBucket An inclusive end timestamp.
   * @param processModelUuids A list of UUIDs for the process models we want the summaries for.
   * @return A list of summaries.
   */
  public List<ProcessHistoryAggregationsDocument> getAggregationsByBucketRangeForModels(Instant startBucket,
                                                                   Instant endBucket,
                                                                   List<String> processModelUuids);

  /**
   * Get the data series for the list of process models specified, using a length of time between startBucket and
   * endBucket and combining data to the size of numberOfBuckets given.
   *
   * @param startBucket A inclusive start timestamp.
   * @param endBucket An inclusive end timestamp.
   * @param numberOfBuckets The maximum number of time series data buckets to condense the data to.
   * @param processModelUuids A list of UUIDs for the process models we want the summaries for.
   * @return A list of summaries.
   */
  public List<ProcessHistoryAggregationsDocument> getCondensedDataSeriesForModels(Instant startBucket,
                                                               Instant endBucket,
                                                               int numberOfBuckets,
                                                               List<String> processModelUuids);

  /**
   * Get the aggregated summary of the process models specified, for the data between the buckets entered.
   *
   * @param startBucket A inclusive start timestamp.
   * @param endBucket An inclusive end timestamp.
   * @param processModelUuids A list of UUIDs for the process models we want the summaries for.
   * @return A single document aggregating all the requested data.
   */
  public ProcessHistoryAggregationsDocument getTotalAggregationsByBucketRangeForModels(Instant startBucket,
                                                                           Instant endBucket,
                                                                           List<String> processModelUuids);

  /**
   * Determine if the search engine contains aggregation documents.
   */
  boolean doesSearchServiceContainAggregations();
}
