/*
 * Holds the steps that single and bulk cancellation share: marking a process as cancelled,
 * rebuilding a bulk cancel request from a stored bulk signal, and the metric keys that
 * cancellation counters use. The bulk overload of performStateUpdates adds a bulk counter and then
 * delegates to the plain version. The bulk request builder resolves its service context through
 * getContextFromFilters.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

import java.sql.Timestamp;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Util class for shared cancellation utilities between the bulk cancel job
 * and the non-bulk version.
 *
 */
public final class CancelAutoscaleProcessUtils {
    private static final Logger LOG = Logger.getLogger(CancelAutoscaleProcessUtils.class);

    public static final String EPEX_CANCEL_PROCESS_METRIC_KEY = "epex.actions.canceled.totalProcesses";
    public static final String EPEX_BULK_CANCEL_PROCESS_METRIC_KEY = "epex.actions.canceled.totalProcesses.bulk";
    public static final String EPEX_BULK_FILTERED_CANCEL_PROCESS_METRIC_KEY = "epex.actions.canceled.totalProcesses.bulk.actorFilter";
    public static final String EPEX_BULK_BACKGROUND_CANCEL_PROCESS_METRIC_KEY = "epex.actions.canceled.totalProcesses.bulk.background";
    public static final String EPEX_NON_BULK_CANCEL_PROCESS_METRIC_KEY = "epex.actions.canceled.totalProcesses.nonBulk";
    public static final String EPEX_NON_BULK_FILTERED_CANCEL_PROCESS_METRIC_KEY = "epex.actions.canceled.totalProcesses.nonBulk.actorFilter";
    public static final String EPEX_BULK_CANCEL_PROCESSING_TIME_MS = "epex.actions.canceled.bulkProcessingTimeMs";

    private CancelAutoscaleProcessUtils() {
    }

    /**
     * The canceller is taken from the filter's requesterUuid, so each bulk cancellation increments
     * both the bulk key and the total key.
     */
    public static void performStateUpdates(EPExBindings bindings, ControlFilter controlFilter) {
        ProductMetricsAggregatedDataCollector.recordData(EPEX_BULK_CANCEL_PROCESS_METRIC_KEY);
        performStateUpdates(bindings, controlFilter.requesterUuid());
    }

    /**
     * All three properties are written before indexProcessProperties, so the index sees the final
     * state, canceller and time together. The total-cancel metric is incremented for bulk and
     * non-bulk cancels alike.
     */
    public static void performStateUpdates(EPExBindings bindings, String canceledByUserUuid) {
        long now = System.currentTimeMillis();
        final ProcessBindingsAccess processBindingsAccess = bindings.getProcessBindingsAccess();
        processBindingsAccess.setProcessStateCode(ProcessState.CANCELLED.getCode());
        processBindingsAccess.setCanceledBy(canceledByUserUuid);
        processBindingsAccess.setCanceledTime(new Timestamp(now));
        processBindingsAccess.indexProcessProperties();
        ProductMetricsAggregatedDataCollector.recordData(CancelAutoscaleProcessUtils.EPEX_CANCEL_PROCESS_METRIC_KEY);
    }

    /**
     * The model uuid comes from the signal domain's scope and the filter from the same domain. A
     * signal without a filter is logged and yields an empty Optional, so no request is built.
     */
    public static Optional<BulkAutoscaleCancelRequest> getBulkCancelRequestFromFilter(
            final ControlSignal controlSignal, final UserUuidTransformationHelper userUuidTransformationHelper) {
        final ControlDomain controlDomain = controlSignal.getDomain();
        final String processModelUuid = controlDomain.getScope();
        Optional<ControlFilter> controlFilter = controlDomain.getControlFilter();

        if (controlFilter.isEmpty()) {
            LOG.error(String.format("Found a bulk cancellation signal without filter for domain %s", processModelUuid));
            return Optional.empty();
        }

        ServiceContext serviceContext = CancelAutoscaleProcessUtils.getContextFromFilters(controlFilter.get(), userUuidTransformationHelper);
        return Optional.of(new BulkAutoscaleCancelRequest(processModelUuid, serviceContext, controlFilter.get()));
    }

    public static ServiceContext getContextFromFilters(ControlFilter controlFilter,
                                                       UserUuidTransformationHelper userUuidTransformationHelper) {
        // The requester uuid is converted to a username value, and the service context is built
        // for that username; the cast requires that value to hold a String.
        Value requesterUuid = userUuidTransformationHelper.transformValueToUsername(Type.USERNAME.valueOf(controlFilter.requesterUuid()));
        return ServiceContextFactory.getServiceContext((String) requesterUuid.getValue());
    }
}
