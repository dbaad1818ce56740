/*
 * Stores and reads per-model, per-time-bucket process history aggregation documents through a
 * CdtRepo that is fetched from a supplier on every call. Writes convert documents to typed values
 * and upsert them in one persist request. The point lookup derives a document id from model UUID
 * and bucket and queries by that id. Range reads filter on a time-bucket range, optionally
 * narrowed to a list of model UUIDs, and let the repo sum the counters grouped by model or by
 * bucket. Raw rows are parsed with fromTv and grouped rows with fromAggregatedTv, and the
 * condensed series folds bucket rows into equal-width data points in memory.
 */
package com.torneno.expr.server.environment.epex.searchserver;

import com.appian.dl.query.AggregationColumn;
import com.appian.dl.query.SortInfo;
import com.appian.dl.query.cdt.CdtCriteria;
import com.appian.dl.query.cdt.CdtFilter;
import com.appian.dl.query.cdt.CdtQuery;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.LongStream;

import static com.appian.dl.query.AggregationColumn.sum;
import static com.appian.dl.query.AggregationColumn.week;
import static com.appian.dl.query.SortInfo.asc;
import static com.appian.dl.query.SortInfo.desc;
import static com.appian.dl.query.cdt.CdtFilter.between;
import static com.appian.dl.query.cdt.CdtFilter.eq;
import static com.appian.dl.query.cdt.CdtFilter.in;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.COMPLETED_INSTANCES_COUNT;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.ERROR_COUNT;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.PROCESS_MODEL_UUID;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.REQUESTED_INSTANCES_COUNT;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.STARTED_INSTANCES_COUNT;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.TIME_BUCKET;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.TOTAL_DURATION_MS;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.AggregationField.TOTAL_WAIT_DURATION_MS;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.builder;
import static com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument.generateDocumentId;
import static com.torneno.type.util.TypedValues.tvString;
import static com.torneno.type.util.TypedValues.tvStrings;
import static com.torneno.type.util.TypedValues.tvTimestamp;
import static java.time.temporal.ChronoUnit.MINUTES;

public class ProcessHistoryAggregationsSearchServiceImpl implements ProcessHistoryAggregationsSearchService {

  /**
   * Invoked on each getRepo call, so every operation gets the repo the supplier returns at that
   * moment rather than one fixed when the service was built.
   */
  private final Supplier<CdtRepo> cdtRepoSupplier;

  public ProcessHistoryAggregationsSearchServiceImpl(Supplier<CdtRepo> cdtRepoSupplier) {
    this.cdtRepoSupplier = cdtRepoSupplier;
  }

  @Override
  public void upsertAggregationsDocument(ProcessHistoryAggregationsDocument processHistoryAggregationsDocument) {
    // A null document is ignored without touching the repo; otherwise the single document is
    // upserted.
    if (processHistoryAggregationsDocument == null) return;

    TypedValue aggregationsDocumentTv = processHistoryAggregationsDocument.toTv();

    CdtPersistRequest request = CdtPersistRequest.builder()
      .upsert(aggregationsDocumentTv)
      .build();

    getRepo().persist(request);
  }

  @Override
  public void bulkUpsertAggregationsDocuments(List<ProcessHistoryAggregationsDocument> processHistoryAggregationBuckets) {
    // An empty list returns before any persist request is built; otherwise all documents go into
    // one upsert request.
    if (processHistoryAggregationBuckets.isEmpty()) return;

    TypedValue[] phAggregationsTvArray = processHistoryAggregationBuckets.stream()
      .map(ProcessHistoryAggregationsDocument::toTv)
      .toArray(TypedValue[]::new);

    CdtPersistRequest request = CdtPersistRequest.builder()
      .upsert(phAggregationsTvArray)
      .build();

    getRepo().persist(request);
  }

  @Override
  public ProcessHistoryAggregationsDocument getAggregationsDocumentByModelAndBucket(String processModelUuid, Instant timeBucket) {
    // Returns null when either key is missing or when no stored document has the derived id.
    if (processModelUuid == null || timeBucket == null) return null;

    String documentId = generateDocumentId(processModelUuid, timeBucket);
    return getAggregationsDocumentById(documentId);
  }

  @Override
  public List<ProcessHistoryAggregationsDocument> getAggregationsDocumentsByBucket(Instant timeBucket) {
    if (timeBucket == null) return Collections.emptyList();

    // Exact-match filter on the bucket timestamp; allUnsorted returns every matching row in no set
    // order, and each row is parsed as a plain document.
    CdtFilter timeBucketFilter = eq(TIME_BUCKET.name(), tvTimestamp(Timestamp.from(timeBucket)));

    CdtQuery query = CdtQuery.builder()
      .criteria(timeBucketFilter)
      .allUnsorted()
      .build();

    return queryAggregationsDocuments(query, false);
  }

  @Override
  public List<ProcessHistoryAggregationsDocument> getAggregationsByBucketRange(Instant startBucket, Instant endBucket) {
    if (startBucket == null || endBucket == null) return Collections.emptyList();

    // One result row per model UUID, with the six counters summed over the range and each sum
    // aliased by the field's own name; rows are ordered by summed error count, highest first.
    CdtQuery query = getBaseAggregationQuery(startBucket, endBucket)
      .groupBy(PROCESS_MODEL_UUID.name())
      .aggregate(sum(STARTED_INSTANCES_COUNT.name(), STARTED_INSTANCES_COUNT.name()))
      .aggregate(sum(COMPLETED_INSTANCES_COUNT.name(), COMPLETED_INSTANCES_COUNT.name()))
      .aggregate(sum(REQUESTED_INSTANCES_COUNT.name(), REQUESTED_INSTANCES_COUNT.name()))
      .aggregate(sum(ERROR_COUNT.name(), ERROR_COUNT.name()))
      .aggregate(sum(TOTAL_DURATION_MS.name(), TOTAL_DURATION_MS.name()))
      .aggregate(sum(TOTAL_WAIT_DURATION_MS.name(), TOTAL_WAIT_DURATION_MS.name()))
      .sortBy(desc(AggregationField.ERROR_COUNT.name()))
      .build();

    return queryAggregationsDocuments(query, true);
  }

  @Override
  public List<ProcessHistoryAggregationsDocument> getAggregationsByBucketRangeForModels(Instant startBucket, Instant endBucket,
                                                                                       List<String> processModelUuids) {
    // Same per-model totals as the unfiltered range query, narrowed to the given UUIDs; an empty
    // UUID list yields an empty result without querying.
    if (startBucket == null || endBucket == null || processModelUuids.isEmpty()) {
      return Collections.emptyList();
    }

    CdtQuery query = getBaseAggregationQueryForModels(startBucket, endBucket, processModelUuids)
      .groupBy(PROCESS_MODEL_UUID.name())
      .aggregate(sum(STARTED_INSTANCES_COUNT.name(), STARTED_INSTANCES_COUNT.name()))
      .aggregate(sum(COMPLETED_INSTANCES_COUNT.name(), COMPLETED_INSTANCES_COUNT.name()))
      .aggregate(sum(REQUESTED_INSTANCES_COUNT.name(), REQUESTED_INSTANCES_COUNT.name()))
      .aggregate(sum(ERROR_COUNT.name(), ERROR_COUNT.name()))
      .aggregate(sum(TOTAL_DURATION_MS.name(), TOTAL_DURATION_MS.name()))
      .aggregate(sum(TOTAL_WAIT_DURATION_MS.name(), TOTAL_WAIT_DURATION_MS.name()))
      .sortBy(desc(AggregationField.ERROR_COUNT.name()))
      .build();

    return queryAggregationsDocuments(query, true);
  }

  @Override
  public List<ProcessHistoryAggregationsDocument> getCondensedDataSeriesForModels(Instant startBucket, Instant endBucket, int numberOfDataPoints,
                                                                                  List<String> processModelUuids) {
    if (startBucket == null || endBucket == null) {
      return Collections.emptyList();
    }

    // endBucket is counted as a whole minute, so the length runs to one minute past it: start
    // 10:00 and end 10:59 give 60 minutes.
    Instant endInclusiveBucket = endBucket.plus(1, MINUTES);
    int queryLengthInMinutes = (int) MINUTES.between(startBucket, endInclusiveBucket);
    // The length must split evenly, e.g. 60 minutes into 12 points of 5 minutes works, while 7
    // points throws; zero points fails earlier with an arithmetic error from the modulo.
    if (queryLengthInMinutes % numberOfDataPoints != 0) {
      throw new IllegalArgumentException("The requested number of data points is not a factor of the query duration.");
    }

    // Groups by time bucket rather than model and sums only started instances and errors, in
    // ascending bucket order; unlike the other model-filtered methods, an empty UUID list is not
    // checked here.
    CdtQuery query = getBaseAggregationQueryForModels(startBucket, endBucket, processModelUuids)
      .groupBy(TIME_BUCKET.name())
      .aggregate(sum(STARTED_INSTANCES_COUNT.name(), STARTED_INSTANCES_COUNT.name()))
      .aggregate(sum(ERROR_COUNT.name(), ERROR_COUNT.name()))
      .sortBy(asc(AggregationField.TIME_BUCKET.name()))
      .build();

    // GMT is set on the request, matching queryAggregationsDocuments, so bucket timestamps come
    // back on the same clock used for the index arithmetic below.
    CdtQueryRequest request = CdtQueryRequest.request(ProcessHistoryAggregationsDocument.getDatatype(), query)
      .timeZone(TimeZone.getTimeZone("GMT"))
      .build();

    List<TypedValue> processHistoryAggregationsTvs = getRepo().query(request).getResults();

    // One builder per data point, each covering dataPointDuration minutes
    int dataPointDuration = queryLengthInMinutes / numberOfDataPoints;
    // Builder i starts at startBucket plus i times the point width, e.g. with start 10:00 and
    // width 5, builder 3 covers 10:15 to 10:19; points with no rows still appear in the result,
    // built with no additions.
    List<ProcessHistoryAggregationsDocument.Builder> builders = LongStream.range(0, numberOfDataPoints)
      .mapToObj(i -> builder().setTimeBucket(startBucket.plus(dataPointDuration * i, MINUTES)))
      .toList();

    for (TypedValue aggregationsTv : processHistoryAggregationsTvs) {
      // Each grouped row is a map keyed by field names as typed values, cast without a check.
      ImmutableMap<TypedValue, TypedValue> value = (ImmutableMap<TypedValue, TypedValue>) aggregationsTv.getValue();
      // Rows lacking a time bucket cannot be placed in a data point and are skipped.
      TypedValue timeBucketValue = value.getOrDefault(TIME_BUCKET.nameAsTypedValue(), null);
      if (timeBucketValue == null) {
        continue;
      }

      Instant bucketInstant = ((Timestamp) timeBucketValue.getValue()).toInstant();

      // Minutes from the start, divided with integer truncation by the point width: a bucket at
      // 10:17 with start 10:00 and width 5 gives 17 / 5 = 3, so it adds into builder 3.
      int index = (int) Duration.between(startBucket, bucketInstant).toMinutes() / dataPointDuration;

      ProcessHistoryAggregationsDocument.Builder builder = builders.get(index);
      // getCount turns a missing or non-Long sum into zero, so such rows add nothing to the point.
      builder.addToStartedInstancesCount(getCount(value, STARTED_INSTANCES_COUNT));
      builder.addToErrorCount(getCount(value, ERROR_COUNT));
    }

    // Result has exactly numberOfDataPoints documents, ordered by their start time.
    return builders.stream()
      .map(ProcessHistoryAggregationsDocument.Builder::build)
      .toList();
  }

  @Override
  public ProcessHistoryAggregationsDocument getTotalAggregationsByBucketRangeForModels(Instant startBucket, Instant endBucket,
                                                                                       List<String> processModelUuids) {
    if (startBucket == null || endBucket == null || processModelUuids.isEmpty()) {
      return null;
    }

    // No group-by on model, but a week column on the time bucket; the rows returned, treated here
    // as one per week, each carry partial sums that are added together below into a single
    // document.
    CdtQuery query = getBaseAggregationQueryForModels(startBucket, endBucket, processModelUuids)
      .aggregate(week(TIME_BUCKET.name()))
      .aggregate(sum(STARTED_INSTANCES_COUNT.name(), STARTED_INSTANCES_COUNT.name()))
      .aggregate(sum(COMPLETED_INSTANCES_COUNT.name(), COMPLETED_INSTANCES_COUNT.name()))
      .aggregate(sum(REQUESTED_INSTANCES_COUNT.name(), REQUESTED_INSTANCES_COUNT.name()))
      .aggregate(sum(ERROR_COUNT.name(), ERROR_COUNT.name()))
      .aggregate(sum(TOTAL_DURATION_MS.name(), TOTAL_DURATION_MS.name()))
      .aggregate(sum(TOTAL_WAIT_DURATION_MS.name(), TOTAL_WAIT_DURATION_MS.name()))
      .sortBy(desc(AggregationField.ERROR_COUNT.name()))
      .build();

    List<ProcessHistoryAggregationsDocument> aggregationsByWeek = queryAggregationsDocuments(query, true);
    ProcessHistoryAggregationsDocument.Builder builder = builder();
    // Adds every counter of every returned row into one builder; an empty result leaves the
    // builder with no additions.
    for (ProcessHistoryAggregationsDocument aggregation : aggregationsByWeek) {
      builder.addToStartedInstancesCount(aggregation.getStartedInstancesCount())
        .addToErrorCount(aggregation.errorCount())
        .addToTotalProcessInstanceDurationMs(aggregation.getTotalProcessInstanceDurationMs())
        .addToCompletedProcessInstances(aggregation.getCompletedProcessInstances())
        .addToRequestedProcessInstances(aggregation.getRequestedProcessInstances())
        .addToTotalProcessWaitDurationMs(aggregation.getTotalProcessWaitDurationMs());
    }

    // The time bucket is the current time truncated to the minute, not either end of the queried
    // range.
    return builder.setTimeBucket(Instant.now().truncatedTo(MINUTES))
      .build();
  }

  /**
   * Adds an in-filter over the given UUIDs to a builder that already holds the time-range
   * criterion.
   */
  private CdtQuery.Builder getBaseAggregationQueryForModels(Instant startBucket, Instant endBucket, List<String> processModelUuids) {
    CdtFilter processModelUuidsFilter = in(PROCESS_MODEL_UUID.name(), tvStrings(processModelUuids.toArray(String[]::new)));
    return getBaseAggregationQuery(startBucket, endBucket)
      .criteria(processModelUuidsFilter);
  }

  private CdtQuery.Builder getBaseAggregationQuery(Instant startBucket, Instant endBucket) {
    // Instants are converted to java.sql.Timestamp typed values because the filter compares
    // against the stored TIME_BUCKET field.
    CdtCriteria timeBucketRangeCriteria = between(TIME_BUCKET.name(), tvTimestamp(Timestamp.from(startBucket)), tvTimestamp(Timestamp.from(endBucket)));
    return CdtQuery.builder()
      .criteria(timeBucketRangeCriteria);
  }

  @Override
  public boolean doesSearchServiceContainAggregations() {
    // True when the repo holds at least one record of any kind, regardless of model or bucket.
    return getRepo().count() > 0L;
  }

  /**
   * Package-private lookup by the stored document id; a null id returns null, and otherwise the
   * first result, if any, is parsed with fromTv.
   */
  ProcessHistoryAggregationsDocument getAggregationsDocumentById(String documentId) {
    if (documentId == null) {
      return null;
    }

    CdtFilter entryIdFilter = eq(AggregationField.DOCUMENT_ID.name(), tvString(documentId));

    // singleResult asks the repo for at most one row, since a document id identifies one document.
    CdtQuery query = CdtQuery.builder()
      .criteria(entryIdFilter)
      .singleResult()
      .build();

    CdtQueryRequest request = CdtQueryRequest.request(ProcessHistoryAggregationsDocument.getDatatype(), query)
      .build();

    List<TypedValue> processHistoryAggregationTvs = getRepo().query(request).getResults();

    if (processHistoryAggregationTvs.isEmpty()) {
      return null;
    }

    TypedValue tv = processHistoryAggregationTvs.get(0);
    return ProcessHistoryAggregationsDocument.fromTv(tv);
  }

  /**
   * Delegates to the repo to delete its stored data; not part of the search service interface.
   */
  public void deleteData() {
    getRepo().deleteData();
  }

  /**
   * isAggregation selects the parser: true for grouped queries whose rows hold sums, false for raw
   * stored documents.
   */
  private List<ProcessHistoryAggregationsDocument> queryAggregationsDocuments(CdtQuery query, boolean isAggregation) {
    CdtQueryRequest request = CdtQueryRequest.request(ProcessHistoryAggregationsDocument.getDatatype(), query)
      .timeZone(TimeZone.getTimeZone("GMT"))
      .build();

    List<TypedValue> processHistoryAggregationsTvs = getRepo().query(request).getResults();

    // With no rows an immutable empty list is returned, while any rows produce a new mutable
    // ArrayList in repo result order.
    if (processHistoryAggregationsTvs.isEmpty()) {
      return Collections.emptyList();
    }

    ArrayList<ProcessHistoryAggregationsDocument> processHistoryAggregationsDocuments = new ArrayList<>();
    for (TypedValue aggregationsTv : processHistoryAggregationsTvs) {
      ProcessHistoryAggregationsDocument aggregationsDocument;
      if (isAggregation) {
        aggregationsDocument = ProcessHistoryAggregationsDocument.fromAggregatedTv(aggregationsTv);
      } else {
        aggregationsDocument = ProcessHistoryAggregationsDocument.fromTv(aggregationsTv);
      }
      processHistoryAggregationsDocuments.add(aggregationsDocument);
    }

    return processHistoryAggregationsDocuments;
  }

  private CdtRepo getRepo() {
    return cdtRepoSupplier.get();
  }

  /**
   * A missing count entry and a value that is not a Long both count as zero, so absent or
   * differently typed sums never break the accumulation.
   */
  private long getCount(ImmutableMap<TypedValue, TypedValue> value, AggregationField field) {
    TypedValue count = value.get(field.nameAsTypedValue());
    if (count == null) {
      return 0;
    }
    return count.getValue() instanceof Long ? (Long) count.getValue() : 0;
  }
}
