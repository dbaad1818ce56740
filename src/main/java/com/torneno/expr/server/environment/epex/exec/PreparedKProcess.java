/*
 * Starts a subprocess in K for the process model `pmId` and returns an actor result for it. `eval`
 * runs `evalInner` inside a tracing span and stamps the history event builder in a `finally`, so
 * the stamp happens whether the start succeeds or throws. `evalInner` loads the model's visible
 * process variables and keeps the parameters. It checks required ones against `params`, casts each
 * supplied value to its variable's instance type, builds parent information for the start, and
 * calls `initiateSubprocessInK`. Asynchronous starts return a flagged result right away;
 * synchronous ones fall through to a plain IGNORE result.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.API;
import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessToKRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.PreparedActorDebugType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.process.ProcessInstanceContinuationEPExParentInformation;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.engine.ProcessEngineService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessStartConfig;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

public class PreparedKProcess implements PreparedActor {

    /**
     * Process model id; it keys both the design-service calls and the derived `runtimeUuid`.
     */
    private final Long pmId;
    private final String parentDefinitionUuid;
    private final String parentRuntimeUuid;
    private final String incomingParentProcessRuntimeUuid;
    private final String incomingParentTaskRuntimeUuid;
    private final ServiceContext serviceContext;
    private final ImmutableDictionary params;
    private final boolean enforceRequiredParameters;
    private final boolean returnProcessVariables;
    private final ProcessEngineService _pengs;
    private final ExtendedProcessDesignService extendedProcessDesignService;
    /**
     * Only synchronous starts pass this continuation on; asynchronous ones send an empty string
     * instead.
     */
    private final String parentContinuation;
    private final ImmutableDictionary outputMapping;
    private final String runtimeUuid;
    private final int depth;
    private final Long timeout;
    private final boolean isAsync;
    private final Integer partition;
    private final EPExHistoryEvent.Builder eventBuilder;

    private static final Logger LOG = Logger.getLogger(PreparedKProcess.class);

    /**
     * Both services are looked up once here through `ServiceLocator`, and `runtimeUuid` is
     * computed once from the PROCESS_MODEL long type and `pmId`, so `eval` does no lookups of its
     * own.
     */
    public PreparedKProcess(Long pmId, String parentDefinitionUuid, String parentRuntimeUuid, ImmutableDictionary params,
                            ServiceContext serviceContext, boolean enforceRequiredParameters, boolean returnProcessVariables,
                            String parentContinuation, String incomingParentProcessRuntimeUuid, String incomingParentTaskRuntimeUuid, boolean isAsync,
                            ImmutableDictionary outputMapping, int depth, Long timeout, Integer partition, EPExHistoryEvent.Builder eventBuilder) {
        this.pmId = pmId;
        this.parentDefinitionUuid = parentDefinitionUuid;
        this.parentRuntimeUuid = parentRuntimeUuid;
        this.incomingParentProcessRuntimeUuid = incomingParentProcessRuntimeUuid;
        this.incomingParentTaskRuntimeUuid = incomingParentTaskRuntimeUuid;
        this.params = params;
        this.serviceContext = serviceContext;
        this.enforceRequiredParameters = enforceRequiredParameters;
        this.returnProcessVariables = returnProcessVariables;
        this._pengs = (ProcessEngineService) ServiceLocator.getService(serviceContext, "process-engine-service");
        this.extendedProcessDesignService = (ExtendedProcessDesignService) ServiceLocator.getService(serviceContext, "extended-process-design-service");
        this.parentContinuation = parentContinuation;
        this.isAsync = isAsync;
        this.outputMapping = outputMapping;
        this.depth = depth;
        this.runtimeUuid = ActorFactory.uuidFromLongType(AppianTypeLong.PROCESS_MODEL, pmId).toString();
        this.timeout = timeout;
        this.partition = partition;
        this.eventBuilder = eventBuilder;
    }

    @Override
    public ActorResult eval() {
        // The debug lines are written only for starts that carry a parent runtime UUID.
        if (LOG.isDebugEnabled() && parentRuntimeUuid != null) {
            LOG.debug("Starting subprocess in K from parent runtime UUID: [" + parentRuntimeUuid + "]");
            PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.K_SUBPROCESS_STARTED, this);
        }
        try {
            EPExTracingUtils.setTracingTags(this);
            try (CloseableSpan span = TracingHelper.createCloseableSpanIfParent("InitiateKSubprocess")) {
                return evalInner();
            }
        } finally {
            // A null builder is skipped; otherwise timestamps are set even when `evalInner`
            // throws.
            if (eventBuilder != null) {
                eventBuilder.setHistoryEventAndBucketTimestamps();
            }
        }
    }

    /**
     * Returns only the parameters that have a supplied value, in the order of `pvs`. For example,
     * with parameters a, b and c and values given for a and c, the result is [a, c], and b is left
     * out of the start config. Values are looked up by a PV-domain `Id` built from the variable
     * name.
     */
    private ProcessVariable[] parametersOfExpectedType(ImmutableDictionary params, ProcessVariable[] pvs) {
        List<ProcessVariable> configPvs = new ArrayList<>();
        Function<Id, Value> parameterRetriever =  ActorRequestEvaluableUtils.parameterRetriever( params);
        for (ProcessVariable pv : pvs) {
            Id passedKey = new Id(Domain.PV, pv.getName());
            Value passedValue = parameterRetriever.apply(passedKey);
            if (passedValue != null) {
                // A cast happens only when the supplied value's long type differs from the
                // variable's instance type; matching values are used as they are.
                if(!passedValue.getLongType().equals(pv.getInstanceType())) {
                    Type pvType = Type.getType(pv.getInstanceType());
                    passedValue = pvType.cast(passedValue, DefaultSession.getDefaultSession());
                }
                PortableTypedValue passedTypedValueOfExpectedType = API.valueToTypedValue(passedValue);
                // This writes onto the `ProcessVariable` object taken from `pvs` itself, so the
                // variables fetched in `evalInner` are changed in place before being returned.
                pv.setValue(passedTypedValueOfExpectedType.getValue());
                configPvs.add(pv);
            }
        }
        return configPvs.toArray(new ProcessVariable[0]);
    }

    private ActorResult evalInner() {
        try {
            ProcessVariable[] pvs = extendedProcessDesignService.getVisibleProcessVariables(pmId);
            ProcessVariable[] parameterPvs = Arrays.stream(pvs)
                    .filter(ProcessVariable::isParameter)
                    .toArray(ProcessVariable[]::new);
            // Required parameters are checked against the full parameter list before any value is
            // cast or filtered out.
            ParameterValidation.validateRequiredProcessVariablesAgainst(params, parameterPvs);
            ProcessVariable[] parametersOfExpectedType = parametersOfExpectedType(params, parameterPvs);
            ProcessStartConfig config = new ProcessStartConfig(parametersOfExpectedType);
            // `isAsync` drives three settings together: the continuation passed in, the
            // synchronous flag below, and the early return after the start call.
            ProcessInstanceContinuationEPExParentInformation parentInformation = new ProcessInstanceContinuationEPExParentInformation(isAsync ? "" : parentContinuation);
            parentInformation.setParentProcessUuid(incomingParentProcessRuntimeUuid);
            parentInformation.setParentTaskUuid(incomingParentTaskRuntimeUuid);
            parentInformation.setSynchronous(!isAsync);
            extendedProcessDesignService.initiateSubprocessInK(pmId, config, enforceRequiredParameters,
                    returnProcessVariables, parentInformation, outputMapping, depth);
            // Asynchronous starts return here through the six-argument `ActorResult.of` with fixed
            // flags; synchronous starts skip this and return the plain result at the end.
            if (isAsync) {
                return ActorResult.of(Type.IGNORE.valueOf(null), true, false, false, List.of(), true);
            }
        } catch (Error err) {
            EPExTracingUtils.logAndAddToTrace(LOG, "Could not evaluate legacy process [" + pmId + "]", err);
            PreparedActorNonSensitiveLogger.nsErrorPreparedKProcessEvaluationFailed(this, err);
            throw err;
        } catch (Throwable t) {
            EPExTracingUtils.logAndAddToTrace(LOG, "Could not evaluate legacy process [" + pmId + "]", t);
            PreparedActorNonSensitiveLogger.nsErrorPreparedKProcessEvaluationFailed(this, t);
            throw new AutoscaledProcessToKRuntimeException("Unexpected exception when running legacy process [" + pmId + "]", t);
        }
        // Synchronous result: an IGNORE value with no follow-up request evaluables.
        return ActorResult.of(Type.IGNORE.valueOf(null), new ActorRequestEvaluable[0]);  
    }

    @Override
    public String getUsername() {
        return serviceContext.getName();
    }

    @Override
    public Locale getLocale() {
        return serviceContext.getLocale();
    }

    @Override
    public String getActorDefinitionUuid() {
        // No actor definition UUID is held, so callers always get null here.
        return null;
    }

    @Override
    public String getRuntimeUuid() {
        return runtimeUuid;
    }

    @Override
    public Long getTimeout() {
        return timeout;
    }

    @Override
    public Optional<String> getParentRuntimeUuid() {
        // A null parent runtime UUID becomes an empty Optional rather than null.
        if (parentRuntimeUuid == null) {
            return Optional.empty();
        }
        return Optional.of(parentRuntimeUuid);
    }

    @Override
    public Optional<String> getParentDefinitionUuid() {
        return parentDefinitionUuid == null ? Optional.empty() : Optional.of(parentDefinitionUuid);
    }

    @Override
    public EPExBindings getBindings() {
        // No bindings are held, so callers always get null.
        return null;
    }

    public Long getPmId() {
        return pmId;
    }

    public Optional<Integer> getPartition() {
        // The partition may be null, and that maps to an empty Optional.
        return Optional.ofNullable(partition);
    }

    @Override
    public Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder() {
        return Optional.ofNullable(eventBuilder);
    }

}
