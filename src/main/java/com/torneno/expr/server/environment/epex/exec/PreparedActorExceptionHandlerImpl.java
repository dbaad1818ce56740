/*
 * Handles a failure thrown while a prepared actor was being evaluated. It loads the actor's
 * bindings, records the error in them, logs it, then pauses the node and marks it completed.
 * processException drives this flow. trackError wraps the throwable, raises the process error
 * count and metrics, and stores the error information on the task bindings. When the history
 * feature toggle is on, trackError also fills and may emit history events through the injected
 * handler. If bindings cannot be obtained, the error is only logged and an empty Optional is
 * returned, so the node is neither paused nor completed.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.autoscale.api.process.exceptions.AutoscaledProcessException;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExNodeBindingsUtil;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessUnexpectedRuntimeException;
import com.torneno.expr.server.environment.epex.logging.PreparedActorFailureType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metadata.ActorErrorInformation;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;

public class PreparedActorExceptionHandlerImpl implements PreparedActorExceptionHandler{

    /**
     * Every failure in this class is logged to the named "process-errors" logger.
     */
    private static final Logger LOG_STATE = Logger.getLogger("process-errors");

    /**
     * The first key is recorded once per error; the second is recorded only for a process's first
     * error.
     */
    private static final String TOTAL_PROCESS_ERRORS_PRODUCT_METRIC_KEY = "epex.observability.processErrors";
    private static final String TOTAL_PROCESSES_WITH_ERRORS_PRODUCT_METRIC_KEY = "epex.observability.processesWithErrors";
    private static final String COULD_NOT_RECORD = "Could not record error that occurred during evaluation of ";
    private static final String AN_ERROR_OCCURRED_DURING_EVALUATION = "An error occurred during evaluation of ";

    /**
     * Static factory that only delegates to the public constructor.
     */
    public static PreparedActorExceptionHandler create(PreparedActorHistoryEventHandler preparedActorHistoryEventHandler){
        return new PreparedActorExceptionHandlerImpl(preparedActorHistoryEventHandler);
    }

    private final PreparedActorHistoryEventHandler preparedActorHistoryEventHandler;

    public PreparedActorExceptionHandlerImpl(PreparedActorHistoryEventHandler preparedActorHistoryEventHandler){
        this.preparedActorHistoryEventHandler = preparedActorHistoryEventHandler;
    }

    /**
     * Returns the given actor once the node has been paused and completed, or empty when bindings
     * could not be loaded or created. An Error thrown while recording is logged and rethrown. Any
     * other recording failure is logged and swallowed.
     */
    @Override
    public Optional<PreparedActor> processException(
        PreparedActor preparedActor,
        Throwable t,
        ActorRequestEvaluable actorRequestEvaluable,
        DriverAccess driverAccess,
        boolean shouldEmitHistoryEvent
    ) {
        final String uuid = preparedActor.getActorDefinitionUuid();
        final String runtimeUuid = preparedActor.getRuntimeUuid();
        // Identifies the actor in every log line, for example "runtime [r1] for design [d1]".
        final String uuidInfo = "runtime [" + runtimeUuid + "] for design [" + uuid + "]";

        final EPExBindings bindings;
        try {
            // The bindings are needed both to record the error and to pause the node. An empty
            // result becomes null and is handled below. The deployment lookup runs inside this
            // try, so a failure there is also logged as an unrecordable error.
            bindings = preparedActor.getOrCreateBindings(
                actorRequestEvaluable,
                getDeploymentInstance(actorRequestEvaluable),
                driverAccess
            ).orElse(null);
        } catch (Exception e) {
            // Logs the original throwable t first, then the exception that stopped the bindings
            // from loading.
            LOG_STATE.error(AN_ERROR_OCCURRED_DURING_EVALUATION + uuidInfo + ". Error could not be recorded.", t);
            LOG_STATE.error("Error could not be recorded due to", e);
            return Optional.empty();
        }

        // If we failed to retrieve persisted state for the actor, we won't be able to record the error.
        if (bindings == null) {
            LOG_STATE.error(AN_ERROR_OCCURRED_DURING_EVALUATION + uuidInfo + ". Error could not be recorded.", t);
            return Optional.empty();
        }

        try {
            trackError(preparedActor, bindings, actorRequestEvaluable, t, shouldEmitHistoryEvent);
            LOG_STATE.error(AN_ERROR_OCCURRED_DURING_EVALUATION + uuidInfo + ". Error recorded.", t);
            PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.EVALUATE, preparedActor, t);
        } catch (Error e) {
            // Errors raised while recording are logged and then re-thrown.
            LOG_STATE.error(COULD_NOT_RECORD + uuidInfo, e);
            PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.RECORD_ERROR, preparedActor, t);
            // Because of the rethrow, the status change and completion below do not happen for an
            // Error.
            throw e;
        } catch (Throwable e) {
            // Other failures while recording are logged; the node is still paused and completed below.
            LOG_STATE.error(COULD_NOT_RECORD + uuidInfo, e);
            PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.RECORD_ERROR, preparedActor, t);
        }

        // Pause the node on the exception and mark it completed.
        bindings.getTaskBindingsAccess().setNodeStatus(ElasticNodeStatus.NS_PAUSED_BY_EXCEPTION);
        // Also reached when recording failed with a non-Error throwable, so that case still ends
        // with a paused, completed node.
        setNodeCompleted(bindings, runtimeUuid);
        return Optional.of(preparedActor);
    }

    /**
     * Overridable hook that marks the node for this runtime UUID completed through
     * EPExNodeBindingsUtil.
     */
    protected void setNodeCompleted(EPExBindings bindings, String runtimeUuid){
        EPExNodeBindingsUtil.of(bindings).setNodeCompleted(runtimeUuid);
    }

    /**
     * The error count is incremented and the process properties are indexed before metrics read
     * the count. setNodeError runs last, after any history event was built from the same
     * ActorErrorInformation.
     */
    private void trackError(
        PreparedActor pa,
        EPExBindings bindings,
        ActorRequestEvaluable actorRequestEvaluable,
        Throwable t,
        boolean shouldEmitProcessHistoryEvent
    ) {
        AutoscaledProcessRuntimeException epexRuntimeException;
        if (t instanceof AutoscaledProcessRuntimeException) {
            // Do not wrap AutoscaledProcessRuntimeException; anything else is wrapped.
            epexRuntimeException = (AutoscaledProcessRuntimeException) t;
        } else {
            // Wrapping gives every error an AutoscaledProcessException, whose occurred timestamp
            // and message getActorErrorInfo reads.
            epexRuntimeException = new AutoscaledProcessUnexpectedRuntimeException(t);
        }

        // incrementErrorCount returns the updated count, for example 1 for a process's first
        // error.
        int errorCount = bindings.getProcessBindingsAccess().incrementErrorCount();
        bindings.getProcessBindingsAccess().indexProcessProperties();
        ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordErrorCountMetrics(errorCount);

        ProductMetricsAggregatedDataCollector.recordData(TOTAL_PROCESS_ERRORS_PRODUCT_METRIC_KEY);
        // Gating on a count of 1 makes the second metric count processes rather than errors. A
        // process that fails three times adds three to the first key and one to the second.
        if (1 == errorCount) {
            ProductMetricsAggregatedDataCollector.recordData(TOTAL_PROCESSES_WITH_ERRORS_PRODUCT_METRIC_KEY);
        }

        ActorErrorInformation actorErrorInfo = getActorErrorInfo(bindings, epexRuntimeException);
        if (isEPExProcessHistoryEnabled()) {
            // If the actor has no history event builder, nothing is built or emitted.
            pa.getHistoryEventBuilder().ifPresent(
                    eventBuilder -> {
                        eventBuilder.setNodeStatus(ElasticNodeStatus.NS_PAUSED_BY_EXCEPTION);
                        // The node end time is the exception's occurred timestamp, converted from
                        // Timestamp to Instant through epoch milliseconds.
                        final Instant errorTime = Instant.ofEpochMilli(actorErrorInfo.occurredTs().getTime());
                        eventBuilder.setProcessRuntimeUuid(bindings.outerActorRuntimeUuid().toString())
                                .setOuterActorDefinitionUuid(bindings.getOuterActorDefinitionUuid())
                                .setErrorMessage(actorErrorInfo.errorMsg())
                                .addEventType(EPExHistoryEventType.ERROR)
                                .setNodeEndTime(errorTime)
                                .setNodePropertiesIfMissing(bindings, actorRequestEvaluable);

                        // When false, the builder is still filled in, but no events are emitted
                        // here.
                        if(shouldEmitProcessHistoryEvent){
                            // Events are split and passed with the builder's process runtime UUID,
                            // and the handler skips any event whose UUID differs from it. A
                            // missing partition is passed as null.
                            preparedActorHistoryEventHandler.emitHistoryEvents(
                                    eventBuilder.splitHistoryEvents(),
                                    eventBuilder.getProcessRuntimeUuid(),
                                    actorRequestEvaluable.getPartition().orElse(null),
                                    bindings
                            );
                        }
                    }
            );

        }

        bindings.getTaskBindingsAccess().setNodeError(actorErrorInfo);
    }


    /**
     * Combines the message, the occurred time and the task's display name. The name is only looked
     * up for actors with a parent definition; top-level actors get a null name.
     */
    private ActorErrorInformation getActorErrorInfo(EPExBindings b, AutoscaledProcessException e) {
        ActorDefinition actorDefinition = b.getCurrentActorDefinition();
        Timestamp timestamp = e.getOccurredTimestamp();

        LocaleString actorName = actorDefinition.getParentActorDefinitionUuid() != null ?
                b.getTaskBindingsAccess().getActorDisplayName() : null;
        String errorMessage = getErrorMessage(e);
        return new ActorErrorInformation(errorMessage, timestamp, actorName);
    }

    /**
     * Retrieves an error message from an {@link AutoscaledProcessException}: the alert message if the cause is a
     * {@link SmartServiceException}, otherwise the cause's message, or the exception's own message if it has no cause.
     *
     * @param e: an AutoscaledProcessException.
     * @return String, human-readable failure string.
     */
    private String getErrorMessage(AutoscaledProcessException e) {
        Throwable cause = e.getCause();
        String errorMessage;
        if (cause instanceof SmartServiceException) {
            // The alert message of a SmartServiceException is always rendered in Locale.US here.
            errorMessage = ((SmartServiceException) cause).getAlertMessage(Locale.US);
        } else {
            // Use the cause's message if there is a cause, otherwise the top level error message.
            errorMessage = (cause == null) ? e.getMessage() : cause.getMessage();
        }
        return errorMessage;
    }

    /**
     * The toggle is read from configuration each time an error is tracked.
     */
    private boolean isEPExProcessHistoryEnabled() {
        return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
                .isEPExProcessHistoryEventEmissionEnabled();
    }

    /**
     * Package-private instance method that looks up the deployment of the request's actor
     * definition.
     */
    DeploymentInstance getDeploymentInstance(ActorRequestEvaluable actorRequestEvaluable){
        return DeploymentProvider.get().getDeployment().ofActor(actorRequestEvaluable.getActorDefinitionUuid());
    }
}
