/*
 * Cancels autoscaled processes, either a listed set of process instances or every process of a
 * model that matches a filter. The list path checks the request and the caller's right to stop
 * processes. For each process it skips any that already has a stop signal, loads the process
 * bindings and requires the state to be ACTIVE. It then broadcasts a stop signal, marks the
 * process cancelled through CancelAutoscaleProcessUtils and starts a "cleanup" system process. The
 * bulk path caps the number of bulk signals per model, authorizes, broadcasts a bulk cancel signal
 * for the filter and hands the actual work to BulkAutoscaleActionService after a fixed delay.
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
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ControlAction;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessGuardrailRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.systemprocess.Cleanup;
import com.torneno.expr.server.environment.epex.systemprocess.Initiate;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class CancelAutoscaleProcessImpl implements CancelAutoscaleProcess{
    private final ServiceContextProvider serviceContextProvider;
    private final ProcessAuthorizer processAuthorizer;
    private final SecurityContextProvider securityContextProvider;
    private final ActorRequestService actorRequestService;
    private final BulkAutoscaleActionService bulkActionService;

    /**
     * Seconds between broadcasting a bulk cancel signal and running the bulk cancel task.
     */
    private static final int DELAY_BULK_CANCEL_SECONDS = 10;

    /**
     * Guardrail on the number of active bulk actions per process model.
     */
    private static final int MAX_ACTIVE_BULK_ACTIONS = 200;

    /**
     * Restricts the number of processes to be cancelled per cancel request.
     */
    private static final int MAX_CANCELLATION_COUNT = 25;

    public CancelAutoscaleProcessImpl(ServiceContextProvider serviceContextProvider,
                                      ProcessAuthorizer processAuthorizer,
                                      SecurityContextProvider securityContextProvider,
                                      ActorRequestService actorRequestService,
                                      BulkAutoscaleActionService bulkActionService) {
        this.serviceContextProvider = serviceContextProvider;
        this.processAuthorizer = processAuthorizer;
        this.securityContextProvider = securityContextProvider;
        this.actorRequestService = actorRequestService;
        this.bulkActionService = bulkActionService;
    }

    private static final Logger LOG = Logger.getLogger(CancelAutoscaleProcessImpl.class);
    /**
     * Pairs processUuids[i] with versions[i] and returns one Boolean per pair, in request order.
     * Null or empty lists return an empty list before any authorization check is made. More than
     * MAX_CANCELLATION_COUNT entries, or lists of unequal size, throw: for example 3 uuids with 2
     * versions fail. A per-process AutoscaledProcessRuntimeException becomes false in the result.
     * Any other exception propagates and abandons the rest of the batch.
     */
    @Override
    public List<Boolean> cancel(CancelRequest cancelRequest) {
        if(cancelRequest.processUuids() == null ||
                cancelRequest.versions() == null ||
                cancelRequest.processUuids().isEmpty() ||
                cancelRequest.versions().isEmpty()) {
           return ImmutableList.of();
        }

        //Verify that user is allowed to perform this on the given process model
        processAuthorizer.verifyAuthorizationGivenProcessModelUuid(
                securityContextProvider.get(),
                ProcessAction.STOP_AND_PAUSE,
                cancelRequest.pmUuid());

        // The size guardrails run after authorization, so an unauthorized request fails on
        // authorization even when it is also too large.
        int cancellations = cancelRequest.processUuids().size();
        if(cancellations > MAX_CANCELLATION_COUNT) {
            throw new AutoscaledProcessIllegalArgumentRuntimeException(
                    "Number of processes to be cancelled exceeded limit");
        }

        if(cancellations != cancelRequest.versions().size()) {
            throw new AutoscaledProcessIllegalArgumentRuntimeException("Cannot cancel process. Process and " +
                    "version size mismatch");
        }

        List<Boolean> result = new ArrayList<>(cancellations);
        for(int i = 0; i < cancellations; i++) {
            try {
                result.add(cancel(cancelRequest.pmUuid(),
                        cancelRequest.processUuids().get(i),
                        cancelRequest.versions().get(i),
                        cancelRequest.canceledByUserUuid()));
            } catch (AutoscaledProcessRuntimeException e) {
                //A failed cancellation is reported as false
                result.add(false);
            }
        }

        return result;
    }

    /**
     * Returns true only when the process was ACTIVE and its cancellation was started. It returns
     * false for a duplicate stop signal, a missing state or a non-active state. A null model uuid,
     * a null process uuid or no service context throws AutoscaledProcessRuntimeException, which
     * the batch caller turns into false.
     */
    public boolean cancel(String pmUuid, String uuid, String version, String canceledByUserUuid) {
        ServiceContext nativeServiceContext = serviceContextProvider.get();

        if (pmUuid == null) {
            throw new AutoscaledProcessRuntimeException("Cannot cancel without process model uuid");
        }

        if (uuid == null) {
            throw new AutoscaledProcessRuntimeException("Cannot cancel process without uuid");
        }

        if (nativeServiceContext == null) {
            throw new AutoscaledProcessRuntimeException("Cannot cancel process without service context");
        }

        final ControlSignalManager controlSignalManager = ApplicationContextHolder.getBean(ControlSignalManager.class);

        // An existing stop signal for the process marks this request as a duplicate
        if (checkForExistingControlSignal(uuid, controlSignalManager)) {
            LOG.warn(String.format("Received duplicate cancellation request for process %s", uuid));
            return false;
        }

        EPExBindings bindings = getBindings(pmUuid, uuid, nativeServiceContext.getLocale(), version);
		Value processState = bindings.get(StaticScope.PP_STATE);

        if (processState == null || processState.isNull()) {
            // Nothing to cancel without a process state
            return false;
        }

        // The stored integer state code is mapped back to a ProcessState before it is compared.
        ProcessState existingProcessState = ProcessState.getProcessState(processState.intValue());
        if (existingProcessState != ProcessState.ACTIVE) {
            LOG.error(String.format("Received cancellation request for a non active process %s", uuid));
            return false;
        }

        // The cleanup parameters are built before any signal or state change. If the retention
        // config yields no DeleteConfig, orElseThrow fails here and nothing has been altered yet.
        // That exception is not an AutoscaledProcessRuntimeException, so in a batch it escapes the
        // loop instead of becoming false.
        long now = System.currentTimeMillis();
        Integer partition = bindings.getProcessBindingsAccess().getPartition();
        ImmutableDictionary cleanUpParameters = getCleanUpParameters(bindings, version, now);
        // The stop signal lands in this process's control domain, where
        // checkForExistingControlSignal looks for a STOP action on later requests.
        controlSignalManager.broadcast(new ControlSignal[]{ControlSignal.forProcessStop(uuid)});
        // The state becomes CANCELLED, with the canceller and the time recorded, before the
        // cleanup process is initiated.
        CancelAutoscaleProcessUtils.performStateUpdates(bindings, canceledByUserUuid);
        ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordCanceledProcess();

        // initiate completion/canceling of process
        Initiate.initiate(
                "cleanup",
                cleanUpParameters,
                nativeServiceContext,
                new ActorFrameStack(),
                1,
                1,
                partition,
                actorRequestService);

        // Counted only on this success path; the bulk path records its own keys in
        // CancelAutoscaleProcessUtils.
        ProductMetricsAggregatedDataCollector.recordData(CancelAutoscaleProcessUtils.EPEX_NON_BULK_CANCEL_PROCESS_METRIC_KEY);
        return true;
    }

    /**
     * The guardrail check runs before authorization, and a null model uuid throws
     * NullPointerException rather than the runtime exception the single cancel uses. A request
     * whose filter already has a bulk cancel signal returns true without scheduling again.
     * Otherwise the signal is broadcast first and the work runs later, so the method returns true
     * before any process is cancelled.
     */
    @Override
    public boolean bulkCancel(String pmUuid, ControlFilter filter, ControlSignalManager controlSignalManager) {
        if (pmUuid == null) {
            throw new NullPointerException("Cannot cancel without process model uuid");
        }

        // With 200 or more bulk signals in the model's unfiltered bulk domain the request is
        // rejected: 199 passes and 200 throws.
        final Set<ControlSignal> signals = controlSignalManager.getBulkSignals(ControlDomain.forBulk(pmUuid, null));
        if (signals.size() >= MAX_ACTIVE_BULK_ACTIONS) {
            throw new AutoscaledProcessGuardrailRuntimeException("The number of bulk actions would exceed the limit of "
                    + MAX_ACTIVE_BULK_ACTIONS + " for process model: " + pmUuid);
        }

        // Verify if user is allowed to perform this on the given process model
        processAuthorizer.verifyAuthorizationGivenProcessModelUuid(
                securityContextProvider.get(),
                ProcessAction.STOP_AND_PAUSE,
                pmUuid);

        if (checkForBulkExistingControlSignal(filter, pmUuid, controlSignalManager)) {
            LOG.warn(String.format("Received duplicate cancellation request for process model %s", pmUuid));

            // A duplicate request is treated as accepted
            return true;
        }

        // The service context is read now, on the calling thread, and carried inside the request,
        // so the delayed task uses the caller's context.
        final ServiceContext serviceContext = this.serviceContextProvider.get();
        //Persist control signal for actor filter
        controlSignalManager.broadcast(new ControlSignal[]{ControlSignal.forBulkCancel(pmUuid, filter)});

        // Each bulk call creates its own single-thread executor and runs exactly one delayed task
        // on it.
        final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        final Runnable bulkRequest = () -> bulkActionService.performBulkCancel(
                new BulkAutoscaleCancelRequest(pmUuid, serviceContext, filter));
        scheduledExecutorService.schedule(bulkRequest, DELAY_BULK_CANCEL_SECONDS, TimeUnit.SECONDS);
        // The delayed task still runs; the executor's thread ends afterwards
        scheduledExecutorService.shutdown();

        return true;
    }

    /**
     * Derives the EPExBindings for the given process ID
     *
     * @param uuid
     * @return EPExBindings
     */
    private static EPExBindings getBindings(
            String pmUuid,
            String uuid,
            Locale locale,
            String version) {
        // A fresh DriverAccess is created on every call. The bindings are resolved through the
        // deployment instance of the model, for the given process, version and locale in the PV
        // domain.
        DriverAccessFactory daf = ApplicationContextHolder.getBean(DriverAccessFactory.class);
        DriverAccess driverAccess = daf.create(false, false);
        Deployment deployment = DeploymentProvider.get().getDeployment();
        DeploymentInstance deploymentInstance = deployment.ofActor(pmUuid);

        return deploymentInstance.getScopeStore().newBindingsViaProcessAndModelInfo(
                uuid, pmUuid, version, locale, Domain.PV, Optional.of(driverAccess));
    }

    /**
     * Only a signal whose action is STOP counts as an existing cancellation; a signal with any
     * other action lets the cancel proceed.
     */
    private static boolean checkForExistingControlSignal(
            final String processUuid, final ControlSignalManager controlSignalManager) {
        final Optional<ControlSignal> maybeExistingControlSignal = controlSignalManager.getProcessSignal(ControlDomain.forProcess(processUuid));
        if (maybeExistingControlSignal.isPresent()) {
            final ControlAction action = maybeExistingControlSignal.get().getAction();
            return action == ControlAction.STOP;
        }
        return false;
    }

    /**
     * Returns true only if the bulk signals for this model and filter include one equal to a
     * freshly built bulk cancel signal, so the check depends on ControlSignal equality. The empty
     * check merely short-circuits.
     */
    private static boolean checkForBulkExistingControlSignal(
            final ControlFilter filters, final String pmUuid, final ControlSignalManager controlSignalManager) {
        final Set<ControlSignal> maybeExistingControlSignal = controlSignalManager.getBulkSignals(ControlDomain.forBulk(pmUuid, filters));
        if (!maybeExistingControlSignal.isEmpty()) {
            return maybeExistingControlSignal.contains(ControlSignal.forBulkCancel(pmUuid, filters));
        }
        return false;
    }

    /**
     * The DeleteConfig is derived from the process's data retention config at time now. The
     * version string is stored under the Cleanup.SUFFIX key for the cleanup process.
     */
    private static ImmutableDictionary getCleanUpParameters(
            EPExBindings bindings, String version, long now) {
        return bindings.prepareCleanupParameters(
                DeleteConfig.forActorUsingEPExDataRetentionConfig(now, bindings)
                        .orElseThrow()
        ).set(
                DefaultSession.getDefaultSession(),
                Cleanup.SUFFIX.getOriginalKey(),
                com.torneno.core.expr.portable.Type.STRING.valueOf(EPExBindingsUtil.getVersionString(version))
        );
    }
}
