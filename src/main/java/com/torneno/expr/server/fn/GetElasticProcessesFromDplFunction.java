/*
 * Implements an expression function that searches process instances in one of two ways. One is a
 * lookup of a single instance by process UUID. The other is a paged search by model, derived
 * states, error states, time window and optional name query, which can instead resume from a prior
 * response dictionary. Both ways first check view permission and return a fixed empty page when it
 * is denied. They then call a lazily created query service, turn the response into a map value,
 * and record latency and product metrics for the way taken.
 */
package com.torneno.expr.server.fn;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.control.ProcessErrorStateFilter;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.QueryService;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.metrics.ProcessAggregationMetricsCollector;
import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.security.ProcessModelAction;
import com.torneno.expr.server.environment.epex.security.ProcessModelAuthorizer;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.type.cdt.value.PagingInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This function is responsible for calling both search by name and search by UUID
 * given a set of arguments provided by the caller.
 */
public class GetElasticProcessesFromDplFunction extends Function {

  private static final Logger LOG = Logger.getLogger(GetElasticProcessesFromDplFunction.class);
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "get_elastic_processes_from_dpl";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final ProductMetricsRecorder recorder = ProductMetricsAggregatedDataCollector.getCollector();
  private static final String PRODUCT_METRIC_EPEX_NAME_SEARCH_LIMIT_HIT = "epex.processActivity.processInstanceSearch.nameLimitHit";
  private static final String PRODUCT_METRIC_EPEX_SEARCH_BY_UUID = "epex.processActivity.processInstanceSearch.UUID";
  // Keywords
  private static final String SEARCH_BY_UUID = "searchByUuid";
  private static final String PROCESS_UUID = "processUuid";
  private static final String MODEL_UUID = "modelUuid";
  private static final String DERIVED_STATES = "derivedStates";
  private static final String PROCESS_ERROR_STATES = "processErrorStates";
  private static final String TO_TIMESTAMP = "to";
  private static final String QUERY_PERIOD_LENGTH = "queryPeriodLength";
  private static final String NAME_SEARCH_QUERY = "nameSearchQuery";
  private static final String PRIOR_RESPONSE = "priorResponse";
  private static final String PAGING_INFO = "pagingInfo";
  private static final String LEGACY_ERRORED_DERIVED_STATE = "LEGACY_ERRORED";

  /**
   * Shown when the search has no prior response and lacks a model UUID or a non-empty set of
   * derived states.
   */
  private static final String MODEL_AND_STATE_REQUIRED_MESSAGE = "Keywords '" + MODEL_UUID + "' and '" + DERIVED_STATES + "' must both be non-null if '" + PRIOR_RESPONSE + "' is null";
  private static final String PRIOR_RESPONSE_REQUIRED_MESSAGE = "Keyword '" + PRIOR_RESPONSE + "' must be non-null if either " + "modelUuid'" + " or '" + DERIVED_STATES + "' are null";

  /**
   * Returned for denied access and for responses with no search result; it marks the page as the
   * last one, so callers stop paging.
   */
  private static final Value<ImmutableDictionary> EMPTY_PAGE_VALUE = Type.MAP.valueOf(ImmutableDictionary.of("isLastPageRetrieved", Type.getBooleanValue(true)));

  /**
   * Only searchByUuid must be given and non-null; every other keyword may be absent, and each one
   * is read only by the branch of eval that needs it.
   */
  private final transient KeywordedFunctionHelper keywordHelper = KeywordedFunctionHelper.builder()
          .requiredNotNull(SEARCH_BY_UUID)
          .optional(PROCESS_UUID)
          .optional(MODEL_UUID)
          .optional(DERIVED_STATES)
          .optional(PROCESS_ERROR_STATES)
          .optional(TO_TIMESTAMP)
          .optional(QUERY_PERIOD_LENGTH)
          .optional(NAME_SEARCH_QUERY)
          .optional(PRIOR_RESPONSE)
          .optional(PAGING_INFO)
          .build(this);

  private final transient ProcessAuthorizer processAuthorizer;
  private final transient ProcessModelAuthorizer modelAuthorizer;
  private final transient SecurityContextProvider securityContextProvider;
  /**
   * Not final because it is filled on the first eval call; it is transient, so a deserialized
   * instance starts with null and creates its driver again.
   */
  private transient QueryService queryService;
  private final transient DriverFactory driverFactory;

  public GetElasticProcessesFromDplFunction(ProcessAuthorizer processAuthorizer, ProcessModelAuthorizer modelAuthorizer, SecurityContextProvider securityContextProvider, DriverFactory driverFactory) {
    this.processAuthorizer = processAuthorizer;
    this.modelAuthorizer = modelAuthorizer;
    this.securityContextProvider = securityContextProvider;
    this.driverFactory = driverFactory;
  }

  /**
   * Performs common tasks shared across search by name and/or search by UUID workflows:
   * 1. Parses function arguments
   * 2. Initializes queryService - if not already initialized
   * 3. Determines searchType
   * 4. Authorizes user for query/view based on searchType
   * 5. Initiates search
   * 6. Converts search page response to Value
   * 7. Records apt. search latency
   *
   * @return Processes that match search criteria
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    // Started before argument parsing, so the recorded latency covers parsing, the authorization
    // check and the query itself.
    Stopwatch stopwatch = new Stopwatch();

    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(values);
    boolean searchByUuid = params.getBoolean(SEARCH_BY_UUID, false);

    // Runs on both branches, so the query service exists before either search helper uses it.
    lazyInitializeQueryService();

    if (searchByUuid) {
      String processUuid = params.getStringOrNull(PROCESS_UUID);
      return initiateSearchByUuid(processUuid, stopwatch, context);
    } else {
      String modelUuid = params.getStringOrNull(MODEL_UUID);

      // A null model UUID passes this check; such a request can then only succeed through a prior
      // response, which validateInput enforces.
      if (!canViewModel(modelUuid)) {
        return EMPTY_PAGE_VALUE;
      }

      // Extract error state and filters argument
      Integer[] errorStates = params.getListOfIntCastStorage(PROCESS_ERROR_STATES, context);
      // The filter derived from the error-state list gives one integer code; it is sent with the
      // request and also decides whether derived states are widened below.
      Integer errorStateCode = ProcessErrorStateFilter.getProcessErrorStateFilter(errorStates).getCode();

      String[] derivedStates = getDerivedStatesForDPL(context, params, errorStateCode);

      Value priorResponseValue = params.getValue(PRIOR_RESPONSE);
      validateInput(modelUuid, derivedStates, priorResponseValue);

      String searchQuery = params.getString(NAME_SEARCH_QUERY);
      PagingInfo valuePagingInfo = new PagingInfo(params.getValue(PAGING_INFO));
      // Only the first sort entry of the paging info is used, and get(0) needs at least one entry
      // to be present.
      SortInfo sortInfo = new SortInfo(valuePagingInfo.getSort().get(0).getField(), valuePagingInfo.getSort().get(0).isAscending());
      com.torneno.suiteapi.common.paging.PagingInfo pagingInfo =
              new com.torneno.suiteapi.common.paging.PagingInfo(valuePagingInfo.getStartIndex(),
                      valuePagingInfo.getBatchSize(), List.of(sortInfo));

      ProcessSearchRequest request;
      // If a prior response was passed, use that instead of the other search parameters
      if (Value.isNull(priorResponseValue)) {
        // Used only when there is no prior response, so to and queryPeriodLength are needed just
        // for a new search.
        double periodEndKTimestamp = (double) Type.TIMESTAMP.cast(params.getValue(TO_TIMESTAMP), context.getSession()).getValue();
        int periodLengthMinutes = (int) Type.INTEGER.cast(params.getValue(QUERY_PERIOD_LENGTH), context.getSession()).getValue();
        // The end is rounded down to the minute and moved one minute on, so the current minute is
        // included; for example, to 10:05:30 gives an exclusive end of 10:06:00.
        Instant queryEndTimestamp = Instant.ofEpochMilli(Cast.toJavaTimestamp(periodEndKTimestamp)).truncatedTo(ChronoUnit.MINUTES).plus(1, ChronoUnit.MINUTES);
        // The window covers periodLength plus one minutes; with a length of 60 and the end above,
        // the inclusive start is 09:05:00.
        Instant queryStartTimestamp = queryEndTimestamp.minus(1 + periodLengthMinutes, ChronoUnit.MINUTES);
        // Holds only when queryPeriodLength is below -1; for example, -5 gives a start four
        // minutes after the end.
        if(queryEndTimestamp.isBefore(queryStartTimestamp)){
          throw new RuntimeException("get_elastic_processes_from_dpl function called with a query end time earlier than the query start time.");
        }
        request = ProcessSearchRequest.builder(modelUuid, derivedStates, errorStateCode, pagingInfo)
                .startInclusiveTimestamp(queryStartTimestamp)
                .endExclusiveTimestamp(queryEndTimestamp)
                .nameSearchQuery(searchQuery)
                .build();
      } else {
        // The prior response is the dictionary from an earlier page; the builder rebuilds the
        // request from it, and only the new paging info is taken from this call.
        ImmutableDictionary priorResponse = (ImmutableDictionary) priorResponseValue.getRuntimeValue().getValue();
        request = ProcessSearchRequest.builder(priorResponse, pagingInfo).build();
      }

      final ProcessSearchResponse page = queryProcessWithErrorHandling(false, null, request);
      Value<ImmutableDictionary> pageResult = getPageResult(page, context);

      boolean isNameSearchQuery = (searchQuery != null) && !searchQuery.isEmpty();
      // A name search counts as a limit hit only when the returned page says it is not the last
      // one; EMPTY_PAGE_VALUE sets isLastPageRetrieved to true.
      boolean isNameLimitHit = isNameSearchQuery && !ProcessSearchResponse.getIsLastPageRetrievedOrThrow((ImmutableDictionary) pageResult.getValue());
      recordMetrics(stopwatch, isNameSearchQuery, isNameLimitHit);

      return pageResult;
    }
  }

  /**
   * Returns null when derivedStates is absent, which validateInput then rejects unless a prior
   * response is given.
   */
  private static String[] getDerivedStatesForDPL(AppianScriptContext context, KeywordedFunctionHelper.KeywordedParamMap params, Integer errorStateCode) throws KeywordedFunctionHelper.KeywordedParameterException {
    String[] derivedStates = params.getListOfStringCastStorage(DERIVED_STATES, context);

    if (derivedStates == null) {
      return null;
    }

    // Any error filter other than NO_ERRORS widens the states; for example, {"ACTIVE"} becomes
    // {"ACTIVE", "LEGACY_ERRORED"}.
    if(!errorStateCode.equals(ProcessErrorStateFilter.NO_ERRORS.getCode())){
      List<String> derivedStateArray = new ArrayList<>(Arrays.stream(derivedStates).toList());
      derivedStateArray.add(LEGACY_ERRORED_DERIVED_STATE);
      derivedStates = derivedStateArray.toArray(String[]::new);
    }
    return derivedStates;
  }

  /**
   * Creates the query driver once and reuses it on later calls on the same instance.
   */
  private void lazyInitializeQueryService() {
    if (queryService != null) return;

    DriverConfig driverConfig = DriverConfig.forQueryService();
    queryService = driverFactory.getDriver(driverConfig);
  }

  void validateInput(String modelUuid, String[] derivedStates, Value priorResponseValue) throws ScriptException {
    // With no prior response, the model UUID and at least one derived state are both required; an
    // empty derived-state array counts as missing.
    if (Value.isNull(priorResponseValue) && (modelUuid == null || derivedStates == null || derivedStates.length == 0)) {
      throw new ScriptException(MODEL_AND_STATE_REQUIRED_MESSAGE);
    } else if (!(modelUuid == null || derivedStates == null || derivedStates.length == 0) || !Value.isNull(priorResponseValue)) {
      return;
    }
    throw new ScriptException(PRIOR_RESPONSE_REQUIRED_MESSAGE);
  }

  /**
   * Invokes appropriate search client and handles errors accordingly
   * @return Processes
   */
  private Value<ImmutableDictionary> initiateSearchByUuid(String processUuid, Stopwatch stopwatch, AppianScriptContext context) {
    // A null process UUID, a denial, or an AutoscaledProcessRuntimeException from the authorizer
    // all give the empty page, and no metrics are recorded.
    if (!canViewProcessDetails(processUuid)) {
      return EMPTY_PAGE_VALUE;
    }
    final ProcessSearchResponse page = queryProcessWithErrorHandling(true, processUuid, null);
    recordUuidSearchMetrics(stopwatch);
    return getPageResult(page, context);
  }

  private ProcessSearchResponse queryProcessWithErrorHandling(boolean searchByUuid, String processUuid, ProcessSearchRequest request) {
    final ProcessSearchResponse page;
    try {
      // The boolean picks the call: the UUID lookup ignores request, and the criteria search
      // ignores processUuid.
      page = searchByUuid ? queryService.getProcessByUuid(processUuid) : queryService.getProcessesBySearchCriteria(request);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      // Any failure from the query service is logged with its stack trace, and callers get only
      // this generic exception.
      throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
    }
    return page;
  }

  /**
   * Collates result of page search
   * @return Processes
   */
  private Value<ImmutableDictionary> getPageResult(ProcessSearchResponse page, AppianScriptContext context) {
    // A response with a null search result becomes the shared empty page, not a converted value.
    Value<ImmutableDictionary> pageResult = (page.getSearchResult() == null) ? EMPTY_PAGE_VALUE : page.asValue(context.getLocale());
    return pageResult;
  }

  private void recordUuidSearchMetrics(Stopwatch stopwatch) {
    ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordSearchProcessByUuidLatency(stopwatch);
    // Records UUID search latency and also counts one UUID search as a product metric.
    recorder.recordProductMetric(PRODUCT_METRIC_EPEX_SEARCH_BY_UUID);
  }

  private void recordMetrics(Stopwatch stopwatch, boolean nameSearchQuery, boolean nameLimitHit) {
    // A null or empty name query goes to the plain instance-search latency metric; a name search
    // has its own latency metric and may also count a limit hit.
    if(!nameSearchQuery) {
      ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordSearchProcessInstancesLatency(stopwatch);
      return;
    }
    ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordSearchProcessInstancesByNameLatency(stopwatch);
    // For name search queries whose result page is not the last page
    if (nameLimitHit) {
      recorder.recordProductMetric(PRODUCT_METRIC_EPEX_NAME_SEARCH_LIMIT_HIT);
    }
  }

  /**
   * Determines whether a user is allowed to view search a given process model
   * @return Boolean indicating access permission
   */
  private boolean canViewModel(String modelUuid) {
    // Checks VIEW permission on the model for the current security context; a null UUID is allowed
    // without any call to the authorizer.
    return modelUuid == null || modelAuthorizer.isAllowed(securityContextProvider.get(), ProcessModelAction.VIEW, modelUuid);
  }

  private boolean canViewProcessDetails(String processUuid) {
    try {
      // The null check comes first, so the authorizer is never called with a null UUID.
      return processUuid != null && processAuthorizer.isAllowed(securityContextProvider.get(), ProcessAction.VIEW, processUuid);
    } catch (AutoscaledProcessRuntimeException e) {
      LOG.debug(e);
      return false;
    }
  }
}
