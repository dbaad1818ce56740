/*
 * Holds everything needed to run one action: definition UUID, user, locale, parameters,
 * annotations and parent links. eval looks up the action service for the definition UUID and
 * submits the call to preparedActorExecutorService. It then waits for the result, bounded only
 * when the configuration enables actor timeouts, and returns it as an ActorResult. An Error passes
 * through unchanged, any other failure is wrapped in ActionServiceRuntimeException, and the
 * optional history event builder gets its timestamps on every path. prepareCleanupParameters
 * separately turns cleanup bindings into a parameter dictionary through a data-retention
 * DeleteConfig.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.ActionServiceRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeoutException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.PreparedActorDebugType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorFailureType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.ActionMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.OperationMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.services.ActionService;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.ContinuableSpan;
import com.torneno.tracing.TracingContext;
import com.torneno.tracing.TracingHelper;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * A wrapper object for all of the data required to execute a particular instance of an Action.
 * In particular, it contains the UUID for actor definition, the locale for the runtime request execution,
 * and values for the formal parameters of the actor.
 */
public class PreparedAction extends AbstractPreparedActor implements PreparedActor {
  private static final Logger LOG = Logger.getLogger(PreparedAction.class);

  /**
   * Read once per instance at construction; its actor-timeout flag decides in eval whether the
   * wait for the action result is bounded.
   */
  private final EPExConfiguration epexConfiguration = (EPExConfiguration) ConfigurationFactory
      .getConfiguration(EPExConfiguration.class);

  private final String actorDefinitionUuid;
  private final String username;
  private final Locale locale;
  private final ImmutableDictionary params;
  private final AnnotationList annotations;
  private final String runtimeUuid;
  private final String parentRuntimeUuid;
  private final String parentDefinitionUuid;
  /**
   * Exposed through getTimeout; the bounded wait inside eval uses
   * DEFAULT_ACTOR_TIMEOUT_IN_SECONDS, not this value.
   */
  private final Long timeout;
  /**
   * May be null; getPartition wraps it in an Optional.
   */
  private final Integer partition;
  /**
   * May be null; when present, eval stamps the history event and bucket timestamps on it after
   * each evaluation, whether it succeeds or fails.
   */
  private final EPExHistoryEvent.Builder eventBuilder;

  public PreparedAction(
      String actorDefinitionUuid,
      String username,
      Locale locale,
      ImmutableDictionary params,
      AnnotationList annotations,
      String runtimeUuid,
      String parentRuntimeUuid,
      String parentDefinitionUuid,
      Long timeout,
      Integer partition,
      EPExHistoryEvent.Builder eventBuilder) {
    this.actorDefinitionUuid = actorDefinitionUuid;
    this.username = username;
    this.locale = locale;
    this.params = params;
    this.annotations = annotations;
    this.runtimeUuid = runtimeUuid;
    this.parentRuntimeUuid = parentRuntimeUuid;
    this.parentDefinitionUuid = parentDefinitionUuid;
    this.timeout = timeout;
    this.partition = partition;
    this.eventBuilder = eventBuilder;
  }

  @Override
  public String getActorDefinitionUuid() {
    return actorDefinitionUuid;
  }

  @Override
  public String getRuntimeUuid() {
    return runtimeUuid;
  }

  @Override
  public Optional<String> getParentRuntimeUuid() {
    if (parentRuntimeUuid == null) {
      return Optional.empty();
    } else {
      return Optional.of(parentRuntimeUuid);
    }
  }

  @Override
  public EPExBindings getBindings() {
    // Returns null rather than a bindings object, so callers must check before use.
    return null;
  }

  @Override
  public Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder() {
    return Optional.ofNullable(eventBuilder);
  }

  @Override
  public Optional<String> getParentDefinitionUuid() {
    if (parentDefinitionUuid == null) {
      return Optional.empty();
    } else {
      return Optional.of(parentDefinitionUuid);
    }
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public Long getTimeout() {
    return timeout;
  }

  public Optional<Integer> getPartition() {
    return Optional.ofNullable(this.partition);
  }

  @Override
  public ActorResult eval() {
    // The guard skips building the message that contains the username, and the non-sensitive debug
    // entry, when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(getIdentifierForLogMessage() + " Evaluating as [" + username + "]");
      PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.EVALUATION, this);
    }

    // The lookup runs before the metrics try block, so a failure here is not caught by the
    // handlers below and is not wrapped in ActionServiceRuntimeException.
    ActionService actionService = DeploymentProvider.get().getDeployment().ofActor(actorDefinitionUuid).getActionService();
    // try-with-resources closes the recorder on every path; finish is called only after a result
    // arrives.
    try (OperationMetricRecorder r = ActionMetricsCollector.METRICS_COLLECTOR.recordActionEval(this)) {
      // The span is created on the calling thread and continued inside the callable, so work on
      // the executor thread stays in the same trace.
      ContinuableSpan span = TracingHelper.createDebugContinuableSpan(TracingContext.AUTOSCALE.getConfigName());
      Callable<Value<ImmutableDictionary>> callable = () -> {
        span.continueInNewThread();
        // The dictionary is passed as parallel arrays of names and values in its iteration order.
        return actionService.executeAction(username, actorDefinitionUuid, (String[]) params.keys().toArray(new String[0]),
            (Value[]) params.values().toArray(new Value[0]), annotations);
      };

      // Running on the executor lets this thread stop waiting when the timeout expires, while the
      // action itself keeps its own thread.
      Future<Value<ImmutableDictionary>> actionResult = preparedActorExecutorService.submit(callable);

      try {
        // With timeouts enabled, get blocks for at most DEFAULT_ACTOR_TIMEOUT_IN_SECONDS;
        // otherwise it waits until the action finishes.
        final Value<ImmutableDictionary> mapOfAcOutputs = epexConfiguration.isActorTimeoutEnabled()
            ? actionResult.get(DEFAULT_ACTOR_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
            : actionResult.get();
        r.finish();
        return ActorResult.of(mapOfAcOutputs, true, false, new ActorRequestEvaluable[0]);
      } catch (TimeoutException e) {
        // cancel(true) requests interruption of the worker thread. The timeout is logged, counted
        // in queue metrics and thrown again; the outer handlers then treat it like any other
        // throwable.
        actionResult.cancel(true);
        EPExTracingUtils.logAndAddToTrace(LOG,
            "Could not evaluate prepared action [" + actorDefinitionUuid + "]; node timeout exceeded", e);
        PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.NODE_TIMEOUT, this, e);
        ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordTimeoutActor();
        throw new AutoscaledProcessTimeoutException("Could not evaluate prepared action [" + actorDefinitionUuid
            + "]; node timeout exceeded");
      } catch (ExecutionException e) {
        PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.EVALUATE, this, e);
        // Unwraps the executor's ExecutionException so the outer handlers see the action's own
        // failure. An Error is rethrown as is, and anything else is wrapped.
        throw e.getCause();
      }
    } catch (Error error) {
      EPExTracingUtils.logAndAddToTrace(LOG,
          "Could not evaluate prepared action [" + actorDefinitionUuid + "]; rethrowing error", error);
      // Pass through general Errors
      throw error;
    } catch (Throwable throwable) {
      EPExTracingUtils.logAndAddToTrace(LOG,
          "Could not evaluate prepared action [" + actorDefinitionUuid + "]; passing exception back", throwable);
      // Wrap anything else in a runtime exception for the caller
      throw new ActionServiceRuntimeException("Unexpected exception when running action [" + actorDefinitionUuid + "]", throwable);
    } finally {
      // Runs on success and on every failure, so a supplied builder always receives its
      // timestamps.
      if (eventBuilder != null) {
        eventBuilder.setHistoryEventAndBucketTimestamps();
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The result has the form annotations, ACTION domain name, '!', UUID, params in parentheses,
    // then as "user"; for example, user u1 ends with as "u1".
    sb.append(annotations)
        .append(Domain.ACTION.getDomainName())
        .append('!')
        .append(actorDefinitionUuid)
        .append('(')
        .append(params)
        .append(')')
        .append(" as \"")
        .append(username)
        .append('"');
    return sb.toString();
  }

  private String getIdentifierForLogMessage() {
    return ActorRequestEvaluableUtils.getIdentifierForLogMessage(actorDefinitionUuid, runtimeUuid, false);
  }

  /**
   * Returns empty when the bindings are null, when no DeleteConfig applies at this moment, or when
   * the bindings produce a null dictionary.
   */
  public Optional<ImmutableDictionary> prepareCleanupParameters(EPExBindings cleanupBindings) {
    if (cleanupBindings != null) {
      // Uses the current wall-clock time as the reference point for the data-retention check.
      Optional<DeleteConfig> optionalDeleteConfig = DeleteConfig.forActorUsingEPExDataRetentionConfig(System.currentTimeMillis(),
          cleanupBindings);
      if (optionalDeleteConfig.isPresent()) {
        return Optional.ofNullable(cleanupBindings.prepareCleanupParameters(optionalDeleteConfig.get()));
      }
    }
    return Optional.empty();
  }
}
