/*
 * Stands in for the query service manager when no real query service is available. The superclass
 * is built with the given configuration, a lookup that answers every uuid with an empty list, and
 * tracing tagged by process runtime UUID. Process event queries always fail with a QueryException,
 * while S3 queries return an empty list. The manager holds no query state of its own.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.epex.queryservice.ProcessEventOffset;
import com.torneno.epex.queryservice.ProcessEventQueryService;
import com.torneno.epex.queryservice.QueryIterator;
import com.torneno.epex.queryservice.QueryServiceConfiguration;
import com.torneno.epex.queryservice.QueryServiceManager;
import com.torneno.epex.queryservice.S3QueryService;
import com.torneno.epex.queryservice.exceptions.QueryException;
import com.torneno.epex.queryservice.tracing.TracingConfig;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import java.time.Instant;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Fake query service manager we can use when there is no proper query service available. */
final class FakeQueryServiceManager extends QueryServiceManager {
  FakeQueryServiceManager(QueryServiceConfiguration configuration, SafeTracer tracer) {
    // The second argument answers every uuid with an empty list, so nothing is ever found through
    // it.
    super(
        configuration,
        uuid -> List.of(),
        new TracingConfig(tracer, AllowedStringTags.processRuntimeUuid));
  }

  @Override
  public ProcessEventQueryService getProcessEventQueryService() {
    // A new record is created on each call; it has no components, so any two instances behave the
    // same.
    return new FakeProcessEventQueryService();
  }

  public S3QueryService getS3QueryService() {
    return (x, y, z) -> List.of(); // Return empty list
  }

  /**
   * Each query method throws instead of returning an iterator, so callers hit a QueryException at
   * the first query.
   */
  private record FakeProcessEventQueryService() implements ProcessEventQueryService {
    private static final String FAKE_QUERY_SERVICE_CANNOT_QUERY = "Fake query service cannot query";

    @Override
    public QueryIterator queryProcessStartAndNodeEndEvents(@NotNull String processUuid, int batchSize)
        throws QueryException {
      // Failing here, unlike the S3 path, reports that no query ran instead of handing back an
      // empty event stream.
      throw new QueryException(FAKE_QUERY_SERVICE_CANNOT_QUERY);
    }

    @Override
    public QueryIterator queryProcessStartAndNodeEndEventsFromOffset(
        @NotNull String processUuid,
        int batchSize,
        @NotNull ProcessEventOffset eventOffset,
        boolean shouldRefresh) throws QueryException {
      throw new QueryException(FAKE_QUERY_SERVICE_CANNOT_QUERY);
    }

    @Override
    public QueryIterator queryProcessVariableAssignmentEvents(
        String processUuid, List<String> pvNames, Instant exclusiveUntil) {
      throw new QueryException(FAKE_QUERY_SERVICE_CANNOT_QUERY);
    }
  }
}
