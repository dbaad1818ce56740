/*
 * Runs a system process, looked up by definition uuid in SystemProcessRegistry, as one actor
 * evaluation. The constructor fails if no process is registered, so every instance holds a
 * non-null systemProcess. eval() submits the work to preparedActorExecutorService. The worker
 * thread runs under a Spring security context for the request's username, then restores the
 * thread's previous context. eval() waits for the resulting EventConfiguration, optionally with a
 * timeout, and turns it into an ActorResult. Bindings are built lazily from the request's actor
 * frame stack on the first call to getBindings().
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationTriggeredAtDataProtocolKey;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeoutException;
import com.torneno.expr.server.environment.epex.exceptions.SystemAutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.PreparedActorDebugType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorFailureType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.OperationMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.metrics.SystemProcessMetricsCollector;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.systemprocess.SystemProcess;
import com.torneno.expr.server.environment.epex.systemprocess.SystemProcessRegistry;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

public class PreparedSystemProcess extends AbstractPreparedActor implements PreparedActor {
  private static final Logger LOG = Logger.getLogger(PreparedSystemProcess.class);

  @SuppressWarnings("unchecked")
  private static final Value<ImmutableDictionary> EMPTY_MAP = Type.MAP.valueOf(ImmutableDictionary.empty());

  /**
   * Read once per instance; its actor-timeout flag decides in eval() whether the wait on the
   * worker is bounded.
   */
  private final EPExConfiguration epexConfiguration = ConfigurationFactory.getConfiguration(EPExConfiguration.class);

  private final String actorDefinitionUuid;
  private final String username;
  private final Locale locale;
  private final ImmutableDictionary params;
  private final AnnotationList annotations;
  private final String runtimeUuid;
  private final String parentRuntimeUuid;
  private final String parentDefinitionUuid;
  private final Long timeout;
  private final Integer partition;

  private final DriverAccess driverAccess;
  private final ControlSignalManager controlSignalManager;
  private final ActorFrameStack stack;
  private final int depth;
  private final DeploymentInstance deploymentInstance;
  private final ActorRequestEvaluable actorRequestEvaluable;
  /**
   * Not final because getBindings() fills it in on first use; it stays null while no frame stack
   * is available.
   */
  private EPExBindings bindings;

  private final SystemProcess systemProcess;

  public PreparedSystemProcess(ActorRequestEvaluable actorRequestEvaluable,
      DeploymentInstance deploymentInstance,
      DriverAccess driverAccess,
      ControlSignalManager controlSignalManager,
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
      ActorFrameStack stack,
      int depth) {

    this.actorRequestEvaluable = actorRequestEvaluable;
    this.deploymentInstance = deploymentInstance;
    this.driverAccess = driverAccess;
    this.controlSignalManager = controlSignalManager;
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
    this.stack = stack;
    this.depth = depth;

    // Lookup of the system process is done by uuid
    systemProcess = SystemProcessRegistry.getSystemProcess(actorDefinitionUuid);
    // Failing here means callers never get an instance that would break later in eval().
    if (systemProcess == null) {
      throw new AutoscaledProcessRuntimeException("No system process [" + actorDefinitionUuid + "]");
    }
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
    // Same result as Optional.ofNullable: no parent gives an empty Optional.
    if (parentRuntimeUuid == null) {
      return Optional.empty();
    }
    return Optional.of(parentRuntimeUuid);
  }
  
  @Override
  public EPExBindings getBindings() {
    // Reads the field once into a local so the null check and the returned value see the same
    // reference.
    EPExBindings existingBindings = bindings;
    if (existingBindings == null) {
      existingBindings = generateBindings();
      bindings = existingBindings;
    }
    return existingBindings;
  }

  private EPExBindings generateBindings() {
    com.torneno.core.data.Record[] actorFrameStack = this.actorRequestEvaluable.getActorFrameStack();
    // With no frames nothing is cached, so a later getBindings() call tries again and can still
    // return null.
    if (actorFrameStack == null || actorFrameStack.length == 0) {
      return null;
    }
    return this.deploymentInstance.getScopeStore().newBindings(
        this.driverAccess,
        DefaultSession.getDefaultSession().getLocale(),
        new ActorFrameStack(actorFrameStack),
        Domain.PP);
  }

  @Override
  public Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder() {
    // System processes supply no history event builder, so callers get an empty Optional.
    return Optional.empty();
  }

  @Override
  public Optional<String> getParentDefinitionUuid() {
    return Optional.ofNullable(parentDefinitionUuid);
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
    return Optional.ofNullable(partition);
  }

  @Override
  public ActorResult eval() {
    if (LOG.isDebugEnabled()) {
      LOG.debug(getIdentifierForLogMessage() + " Evaluating as [" + username + "]");
      PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.EVALUATION, this);
    }

    // try-with-resources closes the recorder on every exit, including timeouts and failures.
    // finish() is reached only on the success path below.
    try (OperationMetricRecorder metricRecorder = SystemProcessMetricsCollector.METRICS_COLLECTOR.recordSystemProcessEval(this)) {
      final Function<Id, Value> parameterRetriever = ActorRequestEvaluableUtils.parameterRetriever(params);

      // Running on a separate executor thread lets this thread stop waiting after a timeout. That
      // thread does not have the caller's security context, hence executeInSpringContext.
      Future<EventConfiguration> systemProcessResult = preparedActorExecutorService
              .submit(() -> executeInSpringContext(username, params, parameterRetriever));

      try {
        // With the flag on, the wait is limited to DEFAULT_ACTOR_TIMEOUT_IN_SECONDS and otherwise
        // TimeoutException is thrown. With it off, get() blocks until the process finishes.
        EventConfiguration eventConfiguration = epexConfiguration.isActorTimeoutEnabled() ?
            systemProcessResult.get(DEFAULT_ACTOR_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS) :
            systemProcessResult.get();

        ActorResult actorResult;

        // A triggered result is wrapped as a MAP value. The data-protocol-key subtype also passes
        // the configuration itself. Without a triggered result, only the configuration and an
        // empty list are returned.
        if (eventConfiguration.hasTriggeredResult()) {
          ImmutableDictionary immediateResult = eventConfiguration.getTriggeredResult();
          Value<ImmutableDictionary> msgPropertiesMap = Type.MAP.valueOf(immediateResult);

          if (eventConfiguration instanceof EventConfigurationTriggeredAtDataProtocolKey) {
            actorResult = ActorResult.of(eventConfiguration, msgPropertiesMap, true, Collections.emptyList());
          } else {
            actorResult = ActorResult.of(msgPropertiesMap, true, false);
          }
        } else {
          actorResult = ActorResult.of(eventConfiguration, Collections.emptyList());
        }

        // Marks the operation as completed before the recorder is closed by the try-with-resources
        // block.
        metricRecorder.finish();
        return actorResult;

      } catch (TimeoutException e) {
        // Cancel
        systemProcessResult.cancel(true);

        EPExTracingUtils.logAndAddToTrace(LOG, "Could not evaluate prepared action [" + actorDefinitionUuid + "]; node timeout exceeded", e);
        PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.NODE_TIMEOUT, this, e);
        ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordTimeoutActor();
        // This throw is inside the outer try. The outer catch clauses therefore also log it and,
        // unless it is an Error, wrap it in SystemAutoscaledProcessRuntimeException.
        throw new AutoscaledProcessTimeoutException("Could not evaluate prepared action [" + actorDefinitionUuid + "]; node timeout exceeded");
      } catch (ExecutionException e) {
        PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.EVALUATE, this, e);
        // Unwraps what the worker threw. The outer handlers then rethrow an Error unchanged and
        // wrap anything else.
        throw e.getCause();
      }
    } catch (Error rethrow) {
      EPExTracingUtils.logAndAddToTrace(
          LOG,
          "Could not evaluate prepared system process [" + actorDefinitionUuid + "]; rethrowing error",
          rethrow);
      throw rethrow;
    } catch (Throwable e) {
      EPExTracingUtils.logAndAddToTrace(
          LOG,
          "Could not evaluate prepared system process [" + actorDefinitionUuid + "]; passing exception back",
          e);
      throw new SystemAutoscaledProcessRuntimeException("Unexpected exception when running system process [" + actorDefinitionUuid + "]", e);
    }
  }

  private EventConfiguration executeInSpringContext(String username, final ImmutableDictionary params, Function<Id, Value> parameterRetriever) {
    SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
    // If the thread is already authenticated as the same user, the context is left untouched and
    // no restore is needed.
    if (origSpringSecCtx != null && origSpringSecCtx.getAuthentication() != null && username.equals(SpringSecurityContextHelper.getCurrentUsername())) {
      // already authenticated as this user on this thread
      return executeSystemProcess(username, params, parameterRetriever);
    }

    try {
      // Installs a context for username for the duration of the call. The finally block puts back
      // the original context, which may be null.
      SpringSecurityContextHelper.setSpringSecurityContextLazy(username);
      return executeSystemProcess(username, params, parameterRetriever);
    } finally {
      // restore the caller's security context
      SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
    }
  }

  private EventConfiguration executeSystemProcess(String username, final ImmutableDictionary params, Function<Id, Value> parameterRetriever) {
    // The partition is passed as an Optional, empty when no partition was given.
    return systemProcess.execute(actorRequestEvaluable, deploymentInstance, driverAccess, controlSignalManager, username, params, parameterRetriever, stack, depth, getPartition());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Produces text such as <annotations><process domain name>!<uuid>(<params>) as "<username>".
    sb.append(annotations).append(Domain.PROCESS.getDomainName()).append('!').append(actorDefinitionUuid).append('(').append(params).append(')').append(" as \"").append(username).append('"');
    return sb.toString();
  }

  private String getIdentifierForLogMessage() {
    return ActorRequestEvaluableUtils.getIdentifierForLogMessage(actorDefinitionUuid, runtimeUuid, false);
  }

  public Optional<ImmutableDictionary> prepareCleanupParameters(EPExBindings cleanupBindings) {
    // Null bindings, no applicable delete config, or a null result from the bindings all end in
    // Optional.empty().
    if (cleanupBindings != null) {
      Optional<DeleteConfig> optionalDeleteConfig =
          DeleteConfig.forActorUsingEPExDataRetentionConfig(System.currentTimeMillis(), cleanupBindings);
      if (optionalDeleteConfig.isPresent()) {
        return Optional.ofNullable(
            cleanupBindings.prepareCleanupParameters(optionalDeleteConfig.get()));
      }
    }
    return Optional.empty();
  }

  @Override
  public int completionActiveCountDeltaOnError() {
    // An absent parent definition uuid is passed to the system process as null.
    return systemProcess.completionActiveCountDeltaOnError(getParentDefinitionUuid().orElse(null));
  }
}
