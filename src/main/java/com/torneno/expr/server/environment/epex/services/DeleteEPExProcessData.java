/*
 * Deletes data of listed process instances in a process model. The list entry point mirrors
 * cancellation: empty input returns early, then it checks DELETE authorization, a 25-item cap and
 * matching list sizes, and reports failures per item as false. For each process it loads the
 * bindings; a missing state is written as DELETED and only the state scope is scheduled for
 * removal a day later. Otherwise the state must be valid to delete; it is set to DELETED and
 * re-indexed, an ACTIVE process also gets a stop signal, and a "cleanup" system process is started
 * with immediate deletion. One static DriverAccess is shared by every call.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.IdScopeInfo;
import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.systemprocess.Cleanup;
import com.torneno.expr.server.environment.epex.systemprocess.Initiate;
import com.torneno.security.auth.SecurityContext;
import com.torneno.services.ServiceContext;
import com.google.common.collect.ImmutableList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class DeleteEPExProcessData {
    /**
     * Requests with more than this many processes are rejected, so 25 passes and 26 throws.
     */
    private static final int MAX_DELETION_COUNT = 25;

    public static final String EPEX_DELETE_PROCESS_DATA_METRIC_KEY = "epex.actions.deleted.totalProcesses";
    public static final String EPEX_CANCEL_FROM_DELETE_DATA_METRIC_KEY = "epex.actions.canceled.totalProcesses.fromDeleted";

    private static final long SECONDS_PER_MINUTE = 60;
    private static final long MS_PER_SECOND = 1000;
    /**
     * 60 * 1000 = 60000 ms per minute; multiplied by TIME_TO_WAIT_TO_DELETE_STATE it gives the
     * one-day state TTL.
     */
    private static final long MS_PER_MINUTE = SECONDS_PER_MINUTE * MS_PER_SECOND;

    // 60 minutes * 24 hours = minutes in full day.
    private static final long TIME_TO_WAIT_TO_DELETE_STATE = 24 * 60;

    /**
     * Resolved once, when the class is first initialized, and shared by every delete call and by
     * setTtlOnDeleteState.
     */
    private static final DriverAccess DRIVER_ACCESS = ApplicationContextHolder
            .getBean(DriverAccessFactory.class)
            .create(false, false);

    private DeleteEPExProcessData() {}

    /**
     * Returns one Boolean per pair of processUuids[i] and versions[i], as an immutable list in
     * request order. Null or empty lists return an empty list before authorization. A per-process
     * AutoscaledProcessRuntimeException becomes false, while any other exception propagates and
     * stops the batch.
     */
    public static List<Boolean> delete(String pmUuid,
                                       List<String> processUuids,
                                       List<String> versions,
                                       ServiceContext serviceContext,
                                       ProcessAuthorizer processAuthorizer,
                                       SecurityContext securityContext,
                                       ActorRequestService actorRequestService) {
        if(processUuids == null ||
                versions == null ||
                processUuids.isEmpty() ||
                versions.isEmpty()) {
            return ImmutableList.of();
        }

        //Verify that user is allowed to perform this on the given process model
        processAuthorizer.verifyAuthorizationGivenProcessModelUuid(
                securityContext,
                ProcessAction.DELETE,
                pmUuid);

        // The count and size guardrails run only after authorization has succeeded.
        int deletions = processUuids.size();
        if(deletions > MAX_DELETION_COUNT) {
            throw new AutoscaledProcessIllegalArgumentRuntimeException(
                    "Cannot delete process data. Process count exceeded limit");
        }

        if(deletions != versions.size()) {
            throw new AutoscaledProcessIllegalArgumentRuntimeException("Cannot delete process data. Process and " +
                    "Version size mismatch");
        }

        final List<Boolean> result = new ArrayList<>(deletions);
        for(int i = 0; i < deletions; i++) {
            try {
                result.add(delete(pmUuid, processUuids.get(i), versions.get(i), serviceContext,
                        actorRequestService));
            } catch (AutoscaledProcessRuntimeException e) {
                //A failed deletion is reported as false
                result.add(false);
            }
        }
        return ImmutableList.copyOf(result);
    }

    /**
     * Returns true both when a missing state is marked deleted and when full cleanup is started.
     * It returns false when the current state is not valid to delete, and throws for a null model
     * uuid, process uuid or service context.
     */
    public static Boolean delete(String pmUuid,
                              String processUuid,
                              String version,
                              ServiceContext serviceContext,
                              ActorRequestService actorRequestService) {
        if (pmUuid == null) {
            throw new AutoscaledProcessRuntimeException("Cannot delete process data without process model uuid");
        }

        if (processUuid == null) {
            throw new AutoscaledProcessRuntimeException("Cannot delete process data without uuid");
        }

        if (serviceContext == null) {
            throw new AutoscaledProcessRuntimeException("Cannot delete process data without service context");
        }


        EPExBindings bindings = getBindings(pmUuid, processUuid, serviceContext.getLocale(), version);
        Value processState = bindings.get(StaticScope.PP_STATE);
        // Without a state there is nothing to stop or clean up, so only the state itself is marked
        // and scheduled for removal.
        if (processState == null || processState.isNull()) {
            return handleNullProcessState(bindings);
        }

        ProcessState existingProcessState = ProcessState.getProcessState(processState.intValue());
        // Which states allow deletion is decided by ProcessState.validToDelete; a rejected state
        // leaves the bindings untouched.
        if(!existingProcessState.validToDelete()) {
            return false;
        }

        //Set process to deleted state
        bindings.updateValue(StaticScope.PP_STATE, Type.INTEGER.valueOf(ProcessState.DELETED.getCode()));
        // Re-indexing right after the write makes the DELETED state visible before the stop signal
        // and the cleanup run.
        ProcessBindingsAccess processBindingsAccess = bindings.getProcessBindingsAccess();
        processBindingsAccess.indexProcessProperties();

        // Only an ACTIVE process gets a stop signal and is counted as cancelled by deletion; other
        // deletable states go straight to cleanup.
        if(existingProcessState == ProcessState.ACTIVE) {
            final ControlSignalManager controlSignalManager = ApplicationContextHolder.getBean(ControlSignalManager.class);
            controlSignalManager.broadcast(new ControlSignal[]{ControlSignal.forProcessStop(processUuid)});
            recordDeletionMetrics();
        }

        // Unlike cancellation, cleanup here uses DeleteConfig.IMMEDIATELY instead of the retention
        // config.
        ImmutableDictionary cleanUpParameters = getCleanUpParameters(bindings, version);

        Integer partition = processBindingsAccess.getPartition();
        Initiate.initiate(
                "cleanup",
                cleanUpParameters,
                serviceContext,
                new ActorFrameStack(),
                1,
                1,
                partition,
                actorRequestService);

        recordProductMetric();
        return true;
    }

    /**
     * Writes DELETED, schedules removal of the state scope and indexes, in that order, and starts
     * no cleanup process.
     */
    private static boolean handleNullProcessState(EPExBindings bindings) {
        bindings.updateValue(
            StaticScope.PP_STATE,
            Type.INTEGER.valueOf(ProcessState.DELETED.getCode())
        );

        setTtlOnDeleteState(bindings);
        bindings.getProcessBindingsAccess().indexProcessProperties();
        return true;
    }

    private static void setTtlOnDeleteState(final EPExBindings bindings) {
        // The delete time is now + 60000 * 1440 ms, which is now + 86400000 ms, one day ahead.
        DeleteConfig deleteAfterDay = new DeleteConfig(
            new Timestamp(System.currentTimeMillis() + MS_PER_MINUTE * TIME_TO_WAIT_TO_DELETE_STATE)
        );
        IdScopeInfo stateScopeInfo = bindings.idScopeInfoOrNull(StaticScope.PP_STATE);
        // Only the PP_STATE scope of the current runtime scope is passed, so the rest of the
        // process data is not scheduled here.
        DRIVER_ACCESS.deleteScope(
            bindings.getCurrentRuntimeScope(),
            List.of(stateScopeInfo),
            deleteAfterDay
        );
    }

    private static void recordDeletionMetrics() {
        ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordCanceledByDeletionProcess();
        ProductMetricsAggregatedDataCollector.recordData(EPEX_CANCEL_FROM_DELETE_DATA_METRIC_KEY);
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
        // Uses the shared DRIVER_ACCESS, where the cancel path creates a new DriverAccess for each
        // call.
        Deployment deployment = DeploymentProvider.get().getDeployment();
        DeploymentInstance deploymentInstance = deployment.ofActor(pmUuid);

        return deploymentInstance.getScopeStore().newBindingsViaProcessAndModelInfo(
                uuid, pmUuid, version, locale, Domain.PV, Optional.of(DRIVER_ACCESS));
    }

    /**
     * Builds the cleanup dictionary with immediate deletion and the version string stored under
     * the Cleanup.SUFFIX key.
     */
    public static ImmutableDictionary getCleanUpParameters(
            EPExBindings bindings, String version) {
        return bindings.prepareCleanupParameters(
                DeleteConfig.IMMEDIATELY
        ).set(
                DefaultSession.getDefaultSession(),
                Cleanup.SUFFIX.getOriginalKey(),
                Type.STRING.valueOf(EPExBindingsUtil.getVersionString(version)));
    }

    private static void recordProductMetric() {
        // Recorded through the collector's recorder only after the cleanup has been initiated.
        ProductMetricsRecorder recorder = ProductMetricsAggregatedDataCollector.getCollector();
        recorder.recordProductMetric(EPEX_DELETE_PROCESS_DATA_METRIC_KEY);
    }
}
