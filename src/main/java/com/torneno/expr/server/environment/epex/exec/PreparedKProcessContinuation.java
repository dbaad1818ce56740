/*
 * Resumes a K process from a serialized stack map together with a map of action results. `eval`
 * runs `evalInner` in a tracing span and stamps the history event builder in a `finally`.
 * `evalInner` parses the stack map JSON and passes it with `actionResultMap` to `continueFromMap`,
 * then returns an IGNORE result with no follow-up evaluables. Most identity accessors return null
 * or empty, since only the two maps, the service context and the builder are held.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessToKRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.process.ProcessInstanceContinuationKParentInformation;
import com.torneno.services.ServiceContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;

public class PreparedKProcessContinuation implements PreparedActor {

    private final ServiceContext serviceContext;
    private final EPExHistoryEvent.Builder eventBuilder;
    /**
     * Kept as raw JSON and parsed only inside `evalInner`, so malformed input fails at evaluation
     * time, not at construction.
     */
    private final String stackMapJson;
    private final ImmutableDictionary actionResultMap;
    private static final Logger LOG = Logger.getLogger(PreparedKProcessContinuation.class);

    public PreparedKProcessContinuation(String stackMapJson, ImmutableDictionary actionResultMap, ServiceContext serviceContext, EPExHistoryEvent.Builder eventBuilder) {
        this.stackMapJson = stackMapJson;
        this.actionResultMap = actionResultMap;
        this.serviceContext = serviceContext;
        this.eventBuilder = eventBuilder;
    }

    @Override
    public ActorResult eval() {
        try {
            try (CloseableSpan span = TracingHelper.createCloseableSpanIfParent("processKContinuation")) {
                return evalInner();
            }
        } finally {
            // A null builder is skipped; otherwise the timestamps are set whether the continuation
            // succeeds or throws.
            if (eventBuilder != null) {
                eventBuilder.setHistoryEventAndBucketTimestamps();
            }
        }
    }

    private ActorResult evalInner() {
        try {
            // The cast assumes MAP parsing yields an `ImmutableDictionary`. A parse failure or a
            // different result type is caught below and wrapped.
            ImmutableDictionary stackMap = (ImmutableDictionary) Type.MAP.fromJson(stackMapJson);
            ProcessInstanceContinuationKParentInformation.continueFromMap(stackMap, actionResultMap);
            return ActorResult.of(Type.IGNORE.valueOf(null), new ActorRequestEvaluable[0]);
        } catch (Error err) {
            EPExTracingUtils.logAndAddToTrace(LOG, "Could not evaluate legacy process continuation [" + stackMapJson + "]", err);
            PreparedActorNonSensitiveLogger.nsErrorPreparedKProcessEvaluationFailed(this, err);
            throw err;
        } catch (Throwable t) {
            EPExTracingUtils.logAndAddToTrace(LOG, "Could not evaluate legacy process continuation [" + stackMapJson + "]", t);
            PreparedActorNonSensitiveLogger.nsErrorPreparedKProcessEvaluationFailed(this, t);
            throw new AutoscaledProcessToKRuntimeException("Unexpected exception when running legacy process [" + stackMapJson + "]", t);
        }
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
        return null;
    }

    @Override
    public String getRuntimeUuid() {
        // No runtime UUID, timeout or parent identity is held for a continuation, so these
        // accessors return null or empty.
        return null;
    }

    @Override
    public Long getTimeout() {
        return null;
    }

    @Override
    public Optional<String> getParentRuntimeUuid() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getParentDefinitionUuid() {
        return Optional.empty();
    }

    @Override
    public EPExBindings getBindings() {
        return null;
    }

    public Long getPmId() {
        // No process model id is held here, so this returns null.
        return null;
    }

    public Optional<Integer> getPartition() {
        return Optional.empty();
    }

    @Override
    public Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder() {
        return Optional.ofNullable(eventBuilder);
    }

}
