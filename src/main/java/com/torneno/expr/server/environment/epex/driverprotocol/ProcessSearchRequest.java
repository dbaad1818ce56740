/*
 * Describes one page of a process search as an immutable record, built in one of two ways.
 * InitialQueryBuilder takes the model, states, error code and paging up front and lets the time
 * range and name query be set. Its time range defaults to the span from the epoch up to the moment
 * the builder was made, and it leaves priorResponse null. NextPageBuilder instead copies every
 * search term out of a prior response through ProcessSearchResponse getters and keeps that
 * response. A later page therefore repeats the first page's terms with new paging.
 */
package com.torneno.expr.server.environment.epex.driverprotocol;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.time.Instant;

/**
 * A search for the processes of a model in the given derived states (and error state), started in a
 * time range and named like a query; or the next page of a prior response.
 */
public record ProcessSearchRequest(String modelUuid, String[] derivedStates, Integer errorStateCode,
    boolean keysAndVersion, PagingInfo pagingInfo, Instant startInclusiveTimestamp, Instant endExclusiveTimestamp,
    String nameSearchQuery, ImmutableDictionary priorResponse) {

  public static InitialQueryBuilder builder(String modelUuid, String[] derivedStates, Integer errorStateCode,
      PagingInfo pagingInfo) {
    // The shorter overloads pass keysAndVersion as false.
    return builder(modelUuid, derivedStates, errorStateCode, false, pagingInfo);
  }

  public static InitialQueryBuilder builder(String modelUuid, String[] derivedStates, Integer errorStateCode,
      boolean keysAndVersion, PagingInfo pagingInfo) {
    return new InitialQueryBuilder(modelUuid, derivedStates, errorStateCode, keysAndVersion, pagingInfo);
  }

  /** The request of the page after the prior response. */
  public static NextPageBuilder builder(ImmutableDictionary priorResponse, PagingInfo pagingInfo) {
    return builder(priorResponse, false, pagingInfo);
  }

  public static NextPageBuilder builder(ImmutableDictionary priorResponse, boolean keysAndVersion, PagingInfo pagingInfo) {
    return new NextPageBuilder(priorResponse, keysAndVersion, pagingInfo);
  }

  /** Builds the request of a first page. */
  public static final class InitialQueryBuilder {
    private final String modelUuid;
    private final String[] derivedStates;
    private final Integer errorStateCode;
    private final boolean keysAndVersion;
    private final PagingInfo pagingInfo;
    private Instant startInclusiveTimestamp = Instant.EPOCH;
    /**
     * This instant is taken when the builder is created, not at build time, so a builder kept for
     * a while searches only up to its creation instant.
     */
    private Instant endExclusiveTimestamp = Instant.now();
    private String nameSearchQuery;

    private InitialQueryBuilder(String modelUuid, String[] derivedStates, Integer errorStateCode, boolean keysAndVersion,
        PagingInfo pagingInfo) {
      this.modelUuid = modelUuid;
      this.derivedStates = derivedStates;
      this.errorStateCode = errorStateCode;
      this.keysAndVersion = keysAndVersion;
      this.pagingInfo = pagingInfo;
    }

    public InitialQueryBuilder startInclusiveTimestamp(Instant startInclusiveTimestamp) {
      this.startInclusiveTimestamp = startInclusiveTimestamp;
      return this;
    }

    public InitialQueryBuilder endExclusiveTimestamp(Instant endExclusiveTimestamp) {
      this.endExclusiveTimestamp = endExclusiveTimestamp;
      return this;
    }

    public InitialQueryBuilder nameSearchQuery(String nameSearchQuery) {
      this.nameSearchQuery = nameSearchQuery;
      return this;
    }

    public ProcessSearchRequest build() {
      // A first page has no prior response, so that component is null.
      return new ProcessSearchRequest(modelUuid, derivedStates, errorStateCode, keysAndVersion, pagingInfo,
          startInclusiveTimestamp, endExclusiveTimestamp, nameSearchQuery, null);
    }
  }

  /** Builds the request of the page after a prior response, which holds the search's terms. */
  public static final class NextPageBuilder {
    private final ImmutableDictionary priorResponse;
    private final boolean keysAndVersion;
    private final PagingInfo pagingInfo;

    private NextPageBuilder(ImmutableDictionary priorResponse, boolean keysAndVersion, PagingInfo pagingInfo) {
      this.priorResponse = priorResponse;
      this.keysAndVersion = keysAndVersion;
      this.pagingInfo = pagingInfo;
    }

    public ProcessSearchRequest build() {
      // All search terms come from the prior response rather than from the caller, so paging and
      // keysAndVersion are the only things a next page can change. Each OrThrow getter fails when
      // the response lacks that term.
      return new ProcessSearchRequest(ProcessSearchResponse.getModelUuidOrThrow(priorResponse),
          ProcessSearchResponse.getDerivedStateOrThrow(priorResponse), ProcessSearchResponse.getErrorStateCode(priorResponse),
          keysAndVersion, pagingInfo, ProcessSearchResponse.getStartTimeOrThrow(priorResponse),
          ProcessSearchResponse.getEndTimeOrThrow(priorResponse), ProcessSearchResponse.getNameSearchQueryOrThrow(priorResponse),
          priorResponse);
    }
  }
}
