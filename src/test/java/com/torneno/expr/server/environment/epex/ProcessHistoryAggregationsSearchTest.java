/*
 * Runs the history aggregation search service from its own Spring context and checks how
 * per-model, per-bucket documents are merged, filtered by model and time range, condensed into a
 * series and totalled. withSearch builds a fresh context for each test and closes it afterwards,
 * so each test starts with no aggregations. The counts are chosen so that each expected sum can be
 * traced by hand.
 */
package com.torneno.expr.server.environment.epex;

import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.MINUTES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;
import com.torneno.expr.server.environment.epex.spring.EPExHistoryAggregationsSearchServerSpringConfig;

import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Per-model history aggregations kept in the search repo, merged, summed and condensed as the search service asks. */
class ProcessHistoryAggregationsSearchTest {
  /**
   * A fixed bucket time keeps every bucket and range in these tests exact.
   */
  private static final Instant T0 = Instant.parse("2024-05-06T10:00:00Z");

  private static void withSearch(Consumer<ProcessHistoryAggregationsSearchService> test) {
    try (AnnotationConfigApplicationContext spring =
             new AnnotationConfigApplicationContext(EPExHistoryAggregationsSearchServerSpringConfig.class)) {
      // The try-with-resources closes the context after the test body, even when an assertion
      // fails.
      test.accept(spring.getBean(ProcessHistoryAggregationsSearchService.class));
    }
  }

  /** Merges an event of the model's bucket into the bucket's document, as the aggregation consumer does. */
  private static void record(ProcessHistoryAggregationsSearchService search, String model, Instant bucket,
      int started, int errored) {
    ProcessHistoryAggregation event = ProcessHistoryAggregation.builder().processModelUuid(model).timeBucket(bucket)
        .startedProcessInstances(started).erroredProcessInstances(errored).build();
    // Reads the stored document for the model and bucket, merges the event's counts into it and
    // writes the result back, so repeated events for one bucket add up.
    search.upsertAggregationsDocument(ProcessHistoryAggregationsDocument.getUpdatedAggregationsWithNewEvent(
        search.getAggregationsDocumentByModelAndBucket(model, bucket), event));
  }

  private static ProcessHistoryAggregationsDocument document(String model, Instant bucket, int started, int errored) {
    return ProcessHistoryAggregationsDocument.builder().setProcessModelUuid(model).setTimeBucket(bucket)
        .addToStartedInstancesCount(started).addToErrorCount(errored).build();
  }

  @Test
  void eventsAreMergedIntoTheirBucketAndSummedPerModelInTheRange() {
    withSearch(search -> {
      assertFalse(search.doesSearchServiceContainAggregations());
      // pmA at T0 gets 2 + 3 = 5 started and 1 + 0 = 1 errored, and 1 started and 2 errored at
      // T0+1min; the event an hour later lies outside the range queried below.
      record(search, "pmA", T0, 2, 1);
      record(search, "pmA", T0, 3, 0);
      record(search, "pmA", T0.plus(1, MINUTES), 1, 2);
      record(search, "pmA", T0.plus(1, HOURS), 7, 7);
      record(search, "pmB", T0, 4, 5);
      record(search, "pmC", T0, 9, 9);

      assertTrue(search.doesSearchServiceContainAggregations());
      assertEquals(5, search.getAggregationsDocumentByModelAndBucket("pmA", T0).getStartedInstancesCount());
      // T0 holds one document each for pmA, pmB and pmC.
      assertEquals(3, search.getAggregationsDocumentsByBucket(T0).size());
      List<ProcessHistoryAggregationsDocument> perModel =
          search.getAggregationsByBucketRangeForModels(T0, T0.plus(1, MINUTES), List.of("pmA", "pmB"));
      assertEquals(List.of("pmB", "pmA"), perModel.stream().map(ProcessHistoryAggregationsDocument::getProcessModelUuid).toList());
      assertEquals(6, perModel.get(1).getStartedInstancesCount());
      assertEquals(3, perModel.get(1).errorCount());
    });
  }

  @Test
  void aRangeIsCondensedIntoEqualDataPointsAndTotalledOverItsWeeks() {
    withSearch(search -> {
      search.bulkUpsertAggregationsDocuments(List.of(document("pmA", T0, 1, 1), document("pmA", T0.plus(2, MINUTES), 2, 0),
          document("pmB", T0.plus(1, MINUTES), 8, 8), document("pmA", T0.plus(7, DAYS), 4, 2)));

      // Over T0 to T0+3min, pmA's two points begin at T0 and T0+2min and carry that bucket's
      // counts, 1/1 and 2/0; pmB is not asked for, and the document a week later is outside the
      // range.
      List<ProcessHistoryAggregationsDocument> series =
          search.getCondensedDataSeriesForModels(T0, T0.plus(3, MINUTES), 2, List.of("pmA"));
      assertEquals(List.of(T0, T0.plus(2, MINUTES)), series.stream().map(ProcessHistoryAggregationsDocument::getTimeBucket).toList());
      assertEquals(List.of(1L, 2L), series.stream().map(ProcessHistoryAggregationsDocument::getStartedInstancesCount).toList());
      assertEquals(List.of(1L, 0L), series.stream().map(ProcessHistoryAggregationsDocument::errorCount).toList());
      assertThrows(IllegalArgumentException.class,
          () -> search.getCondensedDataSeriesForModels(T0, T0.plus(3, MINUTES), 3, List.of("pmA")));

      ProcessHistoryAggregationsDocument total =
          search.getTotalAggregationsByBucketRangeForModels(T0, T0.plus(7, DAYS), List.of("pmA"));
      assertEquals(7, total.getStartedInstancesCount());
      assertEquals(3, total.errorCount());
    });
  }
}
