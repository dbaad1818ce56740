/*
 * Cancels, in bulk, the processes that match a request's control filter: it pages through search
 * results from the query service, cancels each ACTIVE match and starts a cleanup for it.
 * processBulkCancelRequest fetches pages of BATCH_SIZE. Each page is split into chunks that run
 * concurrently on a cached thread pool, and each chunk handles its processes one at a time, each
 * with its own transactional driver access. The suspension flag is checked before the first page,
 * after each page and before completion. Only a run that finishes without failure or suspension
 * records the processing time and stops broadcasting the filter's control signal.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.control.ProcessErrorStateFilter;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.QueryService;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessUnexpectedRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.systemprocess.Cleanup;
import com.torneno.expr.server.environment.epex.systemprocess.Initiate;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class BulkCancelRequestProcessorImpl implements BulkCancelRequestProcessor {

    private static final Logger LOG = Logger.getLogger(BulkCancelRequestProcessorImpl.class);
    /**
     * Appended to the searched states unless the request asks only for error-free processes.
     */
    private static final String LEGACY_ERRORED_DERIVED_STATE = "LEGACY_ERRORED";
    private final QueryService queryService;
    private final ControlSignalManager controlSignalManager;
    private final ActorRequestService actorRequestService;
    /**
     * Page size for both the first search request and every next-page request.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Divisor used by processResult to size the chunks of one page; it is at least 1, so the
     * division there never divides by zero.
     */
    private final int maxConcurrentChunks;
    private final ExecutorService statusUpdaters;
    private final boolean isEPExBulkCancellationEnabled;
    /**
     * Set by suspendProcessingBulkCancellationRequests and cleared by
     * resumeProcessingBulkCancellationRequests. A running request stops at the next page boundary
     * and leaves its filter broadcasting.
     */
    private boolean isCancellationProcessingSuspended;
    private final EPExConfiguration epexConfig;

    public BulkCancelRequestProcessorImpl(
        FeatureToggleConfiguration featureToggleConfiguration,
        EPExConfiguration config,
        DriverFactory driverFactory,
        ActorRequestService actorRequestService,
        ThreadFactory threadFactory,
        ControlSignalManager controlSignalManager
    ) {
        DriverConfig driverConfig = DriverConfig.forQueryService();
        this.queryService = driverFactory.getDriver(driverConfig);
        this.controlSignalManager = controlSignalManager;
        this.actorRequestService = actorRequestService;
        this.epexConfig = config;
        this.isEPExBulkCancellationEnabled = featureToggleConfiguration.isEPExBulkCancellationEnabled();
        // With 12 replicas, 12 / 5 gives 2 chunks; with 4 replicas, integer division gives 0 and
        // max raises it to 1.
        this.maxConcurrentChunks = Math.max(1, config.getMaxReplicaCount() / 5); // One chunk per five replicas, but at least 1
        // The pool is only used after the toggle check in processBulkCancelRequest, which returns
        // early when the toggle is off and the pool is null.
        this.statusUpdaters = isEPExBulkCancellationEnabled ? Executors.newCachedThreadPool(threadFactory) : null;
    }

    /**
     * Ignores the request, logging an error, when the toggle is off or processing is suspended, so
     * the filter's broadcast is left untouched in those cases.
     */
    @Override
    public void processBulkCancelRequest(BulkAutoscaleCancelRequest bulkCancelRequest) {
        if (!isEPExBulkCancellationEnabled) {
            LOG.error("Received bulk cancellation request when feature toggle is turned off");
            return;
        }
        if (isCancellationProcessingSuspended) {
            LOG.error("Received bulk cancellation request when processing is suspended");
            return;
        }

        ProcessSearchRequest searchRequest = buildInitialRequest(bulkCancelRequest);
        Locale locale = bulkCancelRequest.serviceContext().getLocale();
        boolean didSucceed = true;
        try {
            ImmutableDictionary searchResponseAsDict;
            // A do-while, so the first page is processed even when it is also the last.
            do {
                ProcessSearchResponse searchResponse = queryService.getProcessesBySearchCriteria(searchRequest);
                // The dictionary form of the response drives both the next-page request and the
                // last-page check.
                searchResponseAsDict = (ImmutableDictionary) (searchResponse.asValue(locale)).getValue();
                // The &= keeps a failure once any page fails, but later pages are still processed.
                didSucceed &= processResult(searchResponse.getSearchResult(), bulkCancelRequest);
                // Built before the loop condition is checked, so it is also built after the last
                // page, where it goes unused.
                searchRequest = buildNextPageRequest(searchResponseAsDict);
            } while (!ProcessSearchResponse.getIsLastPageRetrievedOrThrow(searchResponseAsDict) && !isCancellationProcessingSuspended);
        } catch (Exception e) {
            // Any exception from the search or from a chunk ends the loop, so the filter keeps
            // broadcasting.
            didSucceed = false;
            LOG.error("Exception handling bulk action request", e);
        }
        if (didSucceed && !isCancellationProcessingSuspended) {
            // Measured from the filter's request time, not from when this method started, so the
            // metric includes time spent before processing began.
            long processingTimeMs = System.currentTimeMillis() - bulkCancelRequest.controlFilter().requestTime().getTime();
            ProductMetricsAggregatedDataCollector.recordData("epex.actions.canceled.bulkProcessingTimeMs", processingTimeMs);
            stopBroadcastingControlFilter(bulkCancelRequest);
        }
    }

    @Override
    public void suspendProcessingBulkCancellationRequests() {
        isCancellationProcessingSuspended = true;
    }

    @Override
    public void resumeProcessingBulkCancellationRequests() {
        isCancellationProcessingSuspended = false;
    }

    /**
     * Stops the broadcast only if this model's bulk-cancel signal for the filter is still among
     * the domain's signals. The delete time is now plus the actor timeout, so a 300-second timeout
     * schedules deletion five minutes ahead.
     */
    private void stopBroadcastingControlFilter(BulkAutoscaleCancelRequest cancelRequest) {
        ControlDomain controlDomain = ControlDomain.forBulk(cancelRequest.modelUuid(), cancelRequest.controlFilter());
        ControlSignal controlSignal = ControlSignal.forBulkCancel(
            cancelRequest.modelUuid(),
            cancelRequest.controlFilter()
        );
        if (controlSignalManager.getBulkSignals(controlDomain).contains(controlSignal)) {
            controlSignalManager.stopBroadcast(controlDomain, DeleteConfig.fromTimestamp(
                Timestamp.from(
                    Instant.now().plus(epexConfig.getActorTimeoutInSeconds(), ChronoUnit.SECONDS)
                )
            ));
        }
    }

    private ProcessSearchRequest buildInitialRequest(BulkAutoscaleCancelRequest cancelRequest) {
        ControlFilter controlFilter = cancelRequest.controlFilter();
        String modelUuid = cancelRequest.modelUuid();

        // A null error-state filter is treated as ALL_PROCESSES, which also leads to the legacy
        // errored state being searched.
        Integer errorStateFilter = controlFilter.errorStateFilter() == null ? ProcessErrorStateFilter.ALL_PROCESSES.getCode()
            : controlFilter.errorStateFilter();

        String[] states = getDerivedStatesForDPL(controlFilter, errorStateFilter);

        // The first page uses 0 here, and buildNextPageRequest uses 1 together with the previous
        // response's dictionary.
        PagingInfo pagingInfo = new PagingInfo(0, BATCH_SIZE);
        ProcessSearchRequest.InitialQueryBuilder processSearchRequestBuilder = ProcessSearchRequest.builder(
            modelUuid,
            states,
            errorStateFilter,
            true,
            pagingInfo
        );

        // The filter's time range is applied with an inclusive start and an exclusive end.
        return processSearchRequestBuilder
            .startInclusiveTimestamp(controlFilter.startRange().toInstant())
            .endExclusiveTimestamp(controlFilter.endRange().toInstant())
            .nameSearchQuery(controlFilter.processName())
            .build();
    }

    /**
     * For a filter whose two states render as A and B, ALL_PROCESSES gives [A, B, LEGACY_ERRORED],
     * while NO_ERRORS gives [A, B].
     */
    private static String[] getDerivedStatesForDPL(ControlFilter controlFilter, int errorStateCode) {
        // Translate EPEx enum names to derived state names.
        String[] derivedStates = controlFilter.states().stream().map(Enum::toString).toArray(String[]::new);
        // Include legacy errored processes unless only error-free processes are requested.
        if (errorStateCode != ProcessErrorStateFilter.NO_ERRORS.getCode()) {
            // Copy into a mutable list to append the legacy errored state.
            List<String> derivedStateArray = new ArrayList<>(Arrays.stream(derivedStates).toList());
            derivedStateArray.add(LEGACY_ERRORED_DERIVED_STATE);
            derivedStates = derivedStateArray.toArray(String[]::new);
        }
        return derivedStates;
    }

    /**
     * Carries the search criteria forward from the previous response's dictionary instead of
     * rebuilding them from the request.
     */
    private ProcessSearchRequest buildNextPageRequest(ImmutableDictionary processSearchResponseDict) {
        return ProcessSearchRequest.builder(processSearchResponseDict, true, new PagingInfo(1, BATCH_SIZE)).build();
    }

    /**
     * Waits for every chunk of the page before returning. With 100 results and 2 chunks, chunkSize
     * is 50 and the page splits into 0–50 and 50–100. With 7 results and 3 chunks, chunkSize is 2,
     * giving four chunks, so the count can exceed maxConcurrentChunks. An empty page starts no
     * tasks and returns true.
     */
    private boolean processResult(List<ImmutableDictionary> processSearchResultDict, BulkAutoscaleCancelRequest bulkCancelRequest) {

        List<CompletableFuture<?>> futures = new ArrayList<>();
        // The max keeps the loop step above zero when a page has fewer results than chunks, for
        // example 1 result with 2 chunks.
        int chunkSize = Math.max(1, processSearchResultDict.size() / maxConcurrentChunks);
        for (int i = 0; i < processSearchResultDict.size(); i += chunkSize) {
            final int end = Math.min(i + chunkSize, processSearchResultDict.size());
            // Each sublist is a view of a separate, non-overlapping range of the page list.
            final List<ImmutableDictionary> subList = processSearchResultDict.subList(i, end);
            CompletableFuture<?> future = CompletableFuture.runAsync(
                () -> markProcessesForCancellation(subList, bulkCancelRequest),
                statusUpdaters
            ).exceptionally(e -> {
                // Rethrowing keeps the future exceptionally completed after the error is logged.
                LOG.error("Error processing batch for bulk cancel request", e);
                throw new AutoscaledProcessUnexpectedRuntimeException(e);
            });

            futures.add(future);
        }
        // Blocks until all chunks finish. If any chunk failed, the join throws, and
        // processBulkCancelRequest's catch records the failure.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        return futures.stream().noneMatch(CompletableFuture::isCompletedExceptionally);
    }

    /**
     * Skips processes that are already CANCELLED or whose allowlist contains this request's filter
     * UUID. An ACTIVE process has its state updated, committed and cleaned up, and any other state
     * is only logged.
     */
    private void markProcessesForCancellation(
        List<ImmutableDictionary> processes,
        BulkAutoscaleCancelRequest bulkCancelRequest
    ) {
        // An exception for one process ends this chunk's loop, so later processes in the chunk are
        // not visited, while earlier commits remain.
        for (ImmutableDictionary processInfo : processes) {
            String modelUuid = bulkCancelRequest.modelUuid();
            Locale locale = bulkCancelRequest.serviceContext().getLocale();
            // The UUID and model version come from the search result entry, read under the
            // property variables' keys.
            String processUuid = (String) processInfo.getValue(PropertyVariable.PP_INSTANCE_UUID.getId().getKey()).getValue();
            String modelVersion = (String) processInfo.getValue(PropertyVariable.PP_MODEL_VERSION.getId().getKey()).getValue();

            // Each process gets its own transactional driver access.
            Pair<DriverAccess, EPExBindings> driverAndBindings = getDriverAndBindings(modelUuid, processUuid, locale, modelVersion);
            EPExBindings bindings = driverAndBindings.getRight();
            DriverAccess transactionalDriverAccess = driverAndBindings.getLeft();

            // Get values from current process
            Value processState = bindings.get(StaticScope.PP_STATE);
            ProcessState existingProcessState = ProcessState.getProcessState(processState.intValue());
            Set<String> allowedFilterUuids = bindings.getProcessBindingsAccess().getBulkFilterAllowlist();

            // The allowlist holds filter UUIDs this process is exempt from, so a listed filter
            // leaves the process untouched.
            if (existingProcessState == ProcessState.CANCELLED || allowedFilterUuids.contains(bulkCancelRequest.controlFilter().filterUuid())) {
                continue;
            }
            if (existingProcessState == ProcessState.ACTIVE) {
                long now = System.currentTimeMillis();
                Integer partition = bindings.getProcessBindingsAccess().getPartition();
                // The data-retention delete config is computed from the same now timestamp taken
                // just above.
                ImmutableDictionary cleanUpParameters = getCleanUpParameters(bindings, modelVersion, now);
                CancelAutoscaleProcessUtils.performStateUpdates(bindings, bulkCancelRequest.controlFilter());
                // The bindings were created over this access, so committing writes the state
                // updates before cleanup is initiated.
                transactionalDriverAccess.commitToDriver();
                // Cleanup is started on the process's own partition with an empty frame stack.
                Initiate.initiate("cleanup", cleanUpParameters, bulkCancelRequest.serviceContext(),
                    new ActorFrameStack(new com.torneno.core.data.Record[0]), 1, 1, partition, actorRequestService);
                recordBulkProcessorMetrics();
            } else {
                LOG.info(String.format("Process %s matched bulk cancellation parameters, ignoring as it's not ACTIVE.", processUuid));
            }
        }
    }

    /**
     * Counts one cancelled process in both the aggregated product metrics and the execution
     * metrics collector.
     */
    private static void recordBulkProcessorMetrics() {
        ProductMetricsAggregatedDataCollector.recordData("epex.actions.canceled.totalProcesses.bulk.background");
        ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordCanceledByBulkBackgroundProcess();
    }

    /**
     * The factory is looked up from the application context on each call. The bindings are given
     * the new access, so writes made through them go through that access until commitToDriver.
     */
    private static Pair<DriverAccess, EPExBindings> getDriverAndBindings(String pmUuid, String processUuid, Locale locale, String version) {
        DriverAccessFactory driverAccessFactory = ApplicationContextHolder.getBean(DriverAccessFactory.class);
        DriverAccess transactionalDriverAccess = driverAccessFactory.create(false, true);

        Deployment deployment = DeploymentProvider.get().getDeployment();
        DeploymentInstance deploymentInstance = deployment.ofActor(pmUuid);
        return Pair.of(
            transactionalDriverAccess,
            deploymentInstance.getScopeStore().newBindingsViaProcessAndModelInfo(
                processUuid,
                pmUuid,
                version,
                locale,
                Domain.PV,
                Optional.of(transactionalDriverAccess)
            )
        );
    }

    /**
     * orElseThrow throws when no delete config is produced, which fails the calling chunk. The
     * formatted version string is stored under the cleanup suffix key, and the result of set is
     * kept by reassigning it.
     */
    private static ImmutableDictionary getCleanUpParameters(
        EPExBindings bindings,
        String version,
        long timestamp
    ) {
        DeleteConfig deleteConfig = DeleteConfig
            .forActorUsingEPExDataRetentionConfig(timestamp, bindings)
            .orElseThrow();
        ImmutableDictionary cleanupParameters = bindings.prepareCleanupParameters(deleteConfig);
        String versionString = EPExBindingsUtil.getVersionString(version);
        cleanupParameters = cleanupParameters.set(
            DefaultSession.getDefaultSession(),
            Cleanup.SUFFIX.getOriginalKey(),
            Type.STRING.valueOf(versionString)
        );
        return cleanupParameters;
    }
}
