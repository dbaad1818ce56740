/*
 * Evaluates one actor's script statements in order, either from the first statement or from a
 * saved continuation point, and produces an ActorResult together with the actor requests the
 * script issued. eval wraps evalInner with an instance-count guardrail, start metrics, node-status
 * updates, history timestamps and an optional timeout. evalInner sends actor-request values to
 * buildActorRequestEvaluable, sends assignments to the bindings either directly or batched by
 * snapshot name, and stops early on synchronous or K process requests, actor-result values or a
 * final returned value. The open snapshot name and its pending element list are threaded through
 * assignValue, flushSnapshotIfTreeWillChangeSnapshot and flushSnapshot, and each flush also feeds
 * the optional history event builder. prepareCleanupParameters is a separate entry point that
 * reads cleanup annotations from the parent definition first, then from this actor's own
 * definition.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.SPSSMetrics;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.SnapshotElement;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationImpl;
import com.torneno.expr.server.environment.epex.events.EventType;
import com.torneno.expr.server.environment.epex.exceptions.ActorRequestSizeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessGuardrailRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRetriggerEventException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeoutException;
import com.torneno.expr.server.environment.epex.exceptions.InvalidStatementRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.PreparedActorDebugType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorFailureType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.security.ProcessModelAuthorizer;
import com.torneno.expr.server.environment.epex.systemprocess.Cleanup;
import com.torneno.expr.server.environment.epex.timer.TimerEventNodePerformanceMetricsLogger;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.process.validation.ServerProcessCommonConfiguration;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Represents an actor with a script implementation that is prepared to evaluate its statements, starting from its
 * continuation point if it has one.
 */
public class PreparedActorScript extends AbstractPreparedActor implements PreparedActor {
  private static final Logger LOG = Logger.getLogger(PreparedActorScript.class);
  /**
   * Platform event string associated with total number of processes started
   */
  private static final String TOTAL_STARTED_PRODUCT_METRIC_KEY = "epex.observability.startedProcessCount";
  /**
   * Shared by every instance in the JVM: keys are "<outer frame runtime scope uuid>:<actor
   * definition uuid>" and values are Integer execution counts read and written by
   * validateInstanceCount.
   */
  private static final Cache epexInstanceCache = AppianCacheFactory.getInstance()
      .getCache("appian/cache/jcs-epex-instance-config.ccf");
  /**
   * Its subprocess depth limit is used instead of config's limit only when the requested target
   * resolved to a K process model id.
   */
  private static final ServerProcessCommonConfiguration processConfig = (ServerProcessCommonConfiguration) ConfigurationFactory
      .getConfiguration(ServerProcessCommonConfiguration.class);
  /**
   * Marks an archive or delete interval as not configured; prepareCleanupParameters skips
   * archiving unless the interval is zero or more, so the default of -1 disables it.
   */
  private static final int CLEANUP_UNSET = -1;
  private static final boolean CLEANUP_DEFAULT_ENABLE = true;
  private static final int CLEANUP_ARCHIVE_AFTER_DAYS_INT = CLEANUP_UNSET;
  private static final int CLEANUP_DELETE_AFTER_DAYS_INT = CLEANUP_UNSET;
  /**
   * Result value used when the statements yield nothing to return, for example on suspension or
   * when a plain statement list finishes.
   */
  private static final Value IGNORE = Type.IGNORE.valueOf(null);
  /**
   * Returned as-is, with no requests, when a continuation resumes past the last statement.
   */
  private static final ActorResult ACTOR_RESULT_IGNORE = ActorResult.of(IGNORE,
      new ActorRequestEvaluable[0]);
  /**
   * Converts cleanup day counts into minutes, for example a deleteAfterDays of 3 becomes 3 * 1440
   * = 4320 minutes.
   */
  private static final int MINUTES_PER_DAY = 60 * 24;
  private static final String CLEANUP_ENABLE = "enable";
  private static final String CLEANUP_DELETE_AFTER_DAYS = "deleteAfterDays";
  private static final String CLEANUP_ARCHIVE_AFTER_DAYS = "archiveAfterDays";
  /**
   * Element numbers in messages are statementIndex + 1, so a failure at index 0 reads "element 1
   * (based at 1)".
   */
  private static final String BASED_AT_1 = " (based at 1)";
  /**
   * Assigning this id is what adds NODE_STARTED to the history event in
   * updateEventBuilderStateWithAssignment.
   */
  private static final Id ID_TP_START_TIME = new Id(Domain.TP, "startTime");
  /**
   * Shared configuration for filtered outcomes: retriggered continuation events and the filter
   * part of results produced by ACTOR_RESULT statements.
   */
  private static final EventConfiguration FILTERED_EVENT_CONFIGURATION = new EventConfigurationImpl(
      EventType.FILTERED, ImmutableDictionary.empty(), null, Optional.empty(),
      new ActorRequestEvaluableContinuationFactoryImpl());

  private final ProcessModelAuthorizer processModelAuthorizer = new ProcessModelAuthorizer();
  private final String runtimeUuid;
  private final String parentRuntimeUuid;
  private final ActorDefinition actorDefinition;
  private final ActorDefinition parentActorDefinition;
  private final EPExBindings bindings;
  /**
   * Negative means the actor starts from its first statement; zero or more is the statement index
   * at which a suspended run resumes, adjusted in evalInner by applyContinuationValue.
   */
  private final int continueAt;
  private final Value continuationValue;
  private final ServiceContext serviceContext;
  /**
   * Handed to non-subprocess requests unchanged; subprocess requests instead use a session built
   * from the current service context.
   */
  private final com.torneno.core.data.Record invokingUserSession;
  /**
   * Frames of the enclosing actors; requests receive either a copy built from it or a fresh empty
   * stack, and validateInstanceCount reads the frame at depth 1.
   */
  private final ActorFrameStack stack;
  /**
   * Never null once constructed, since a null argument becomes the empty string.
   */
  private final String suffix;
  /**
   * Subprocess nesting level; subprocess requests are built with depth + 1 after
   * validateSubprocessDepth accepts that level.
   */
  private final int depth;
  private final Integer partition;
  /**
   * Starting timeout handed to ActorRequestTimeout to work out the timeout each request carries
   * forward.
   */
  private final Long timeout;
  /**
   * Flag source read by buildActorRequestEvaluable for initiate flags, the debugged-actor flag and
   * the invoked-by-function-actor flag.
   */
  protected final ImmutableDictionary map;
  /**
   * May be null, in which case no history state is recorded for assignments, subprocess calls,
   * node status or timestamps.
   */
  private final EPExHistoryEvent.Builder eventBuilder;
  /**
   * A new factory is fetched from this supplier for every request that is built.
   */
  private final Supplier<ActorRequestEvaluableFactory> builderContext;

  public PreparedActorScript(com.torneno.core.data.Record invokingUserSession, ServiceContext serviceContext,
      String runtimeUuid, String parentRuntimeUuid, ActorDefinition actorDefinition,
      ActorDefinition parentActorDefinition, EPExBindings bindings, ActorFrameStack stack, int continueAt, Value continuationValue,
      String suffix, int depth, Integer partition, Long timeout, ImmutableDictionary map, EPExHistoryEvent.Builder eventBuilder,
      Supplier<ActorRequestEvaluableFactory> builderContext) {
    // Only these four arguments are required; parentActorDefinition may be null, and a null value
    // is how this class recognizes an outer process.
    EPExPreconditions.requireNonNullEPEx(runtimeUuid, "runtimeUuid");
    EPExPreconditions.requireNonNullEPEx(actorDefinition, "actorDefinition");
    EPExPreconditions.requireNonNullEPEx(bindings, "bindings");
    EPExPreconditions.requireNonNullEPEx(stack, "stack");
    this.invokingUserSession = invokingUserSession;
    this.serviceContext = serviceContext;
    this.runtimeUuid = runtimeUuid;
    this.parentRuntimeUuid = parentRuntimeUuid;
    this.actorDefinition = actorDefinition;
    this.parentActorDefinition = parentActorDefinition;
    this.bindings = bindings;
    this.continueAt = continueAt;
    this.continuationValue = continuationValue;
    this.stack = stack;
    this.suffix = suffix != null ? suffix : "";
    this.depth = depth;
    this.partition = partition;
    this.eventBuilder = eventBuilder;
    this.timeout = timeout;
    this.map = map;
    this.builderContext = builderContext;
  }

  public ActorDefinition getActorDefinition() {
    return actorDefinition;
  }

  @Override
  public String getActorDefinitionUuid() {
    return actorDefinition.getUuid();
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
    return Optional.ofNullable(parentRuntimeUuid);
  }

  @Override
  public Optional<String> getParentDefinitionUuid() {
    // Read from the actor definition itself, not from the parentActorDefinition field.
    return Optional.ofNullable(actorDefinition.getParentActorDefinitionUuid());
  }

  public Value getContinuationValue() {
    return continuationValue;
  }

  @Override
  public int getContinueAt() {
    return continueAt;
  }

  @Override
  public EPExBindings getBindings() {
    return bindings;
  }

  @Override
  public Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder() {
    return Optional.ofNullable(eventBuilder);
  }

  public ActorFrameStack getActorFrameStack() {
    return stack;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  @Override
  public String getUsername() {
    return serviceContext.getName();
  }

  @Override
  public Locale getLocale() {
    return serviceContext.getLocale();
  }

  public int getDepth() {
    return depth;
  }

  public String getSuffix() {
    return suffix;
  }

  /**
   * The runtime uuid fills both uuid slots of the frame, and the recorded statement index is where
   * this actor resumes once the frame is popped back to it.
   */
  private ActorFrame currentActorFrame(int continueAt, ActorFrameDataFrameOption dataFrameCallOption) {
    return new ActorFrame(actorDefinition.getUuid(), continueAt, runtimeUuid, runtimeUuid, dataFrameCallOption.getDataFrameOnlyValue(),
        suffix, Domain.ACTOR.getDomainName(), timeout);
  }

  /**
   * Turns one actor-request record into an ActorRequestEvaluable. Outgoing flow analysis
   * classifies the target, subprocess targets are cast, validated, authorized and depth-checked,
   * and that classification then selects the stack, the pushed frame, the flags and the map.
   * Bindings, history and SPSS metrics are updated only after the request has been built, so a
   * failure while building leaves them untouched.
   */
  private ActorRequestEvaluable buildActorRequestEvaluable(com.torneno.core.data.Record actorRequest, boolean synchronousActorRequest,
      int statementIndex) {
    // The list-statement caller drops null results, while the single-request caller rejects them
    // through requireNonNullEPEx.
    if (actorRequest == null) {
      return null;
    }
    OutgoingFlowAnalysis outgoingFlowAnalysis = new OutgoingFlowAnalysis(actorRequest, actorDefinition, parentActorDefinition);
    boolean requestInnerActor = outgoingFlowAnalysis.isInnerActor();
    boolean requestSiblingOrSelf = outgoingFlowAnalysis.isSiblingOrSelf();
    Optional<String> optionalOverrideSuffix = outgoingFlowAnalysis.getOverrideSuffix();
    boolean requestExternal = outgoingFlowAnalysis.isExternal();
    boolean requestSubprocess = outgoingFlowAnalysis.isSubprocess();
    boolean requestExposeData = outgoingFlowAnalysis.isRequestExposeData();
    //if the request is initiating a subprocess, then it is always invoked by the current user
    com.torneno.core.data.Record nextInvokingUserSession =
        requestSubprocess ? ActorRequestEvaluableUtils.invokingUserSession(serviceContext) : invokingUserSession;
    String invokerDefinitionUuid = actorDefinition.getUuid();
    String invokerUuid = runtimeUuid;
    String overrideSuffix = null;
    ImmutableDictionary dteMap = null;
    // Filled through pmid::set only when authorization resolves the target to a K process model;
    // it stays null otherwise, and being non-null is what makes isKProcess true below.
    AtomicReference<Long> pmid = new AtomicReference<>();
    int depth;
    if (requestSubprocess) {
      // The record is read positionally: index 1 as the target uuid, index 2 as the parameter
      // dictionary, index 3 as the domain and index 4 as a fallback suffix.
      String subprocessUuid = (String) actorRequest.getAtIndex(1);
      String provisionalDomain = (String) actorRequest.getAtIndex(3);
      // A null or empty domain counts as ACTOR; other domains skip the definition lookup and the
      // authorization check but still go through the depth check.
      Domain domain =
          (provisionalDomain == null || provisionalDomain.isEmpty()) ? Domain.ACTOR : Domain.getDomain(provisionalDomain);
      if (Domain.ACTOR.equals(domain)) {
        Optional<ActorDefinition> subProcessActorDefnOptional = ActorRequestEvaluableUtils.getActorDefinition(subprocessUuid, null);
        if (subProcessActorDefnOptional.isPresent()) {
          ImmutableDictionary params = (ImmutableDictionary) actorRequest.getAtIndex(2);
          ActorDefinition subprocessDefinition = subProcessActorDefnOptional.get();
          Session nextSession = PreparedActorScriptUtil.sessionForInvokingUser(nextInvokingUserSession);
          // Parameters are cast to the subprocess's declared types and checked for required
          // process variables before anything is built; any failure propagates, and evalInner
          // reports it against the current statement.
          subprocessDefinition.cast(params, bindings.getDataTypeEvolutionHandler(), nextSession);
          subprocessDefinition.validateRequiredProcessVariables(params);
          overrideSuffix = (String) subprocessDefinition.getInvocationSuffix().orElse("");
          // Stays null when no definition is found, and is placed in the request map under
          // "dteMap" either way.
          dteMap = ImmutableDictionary.of(bindings.getDataTypeEvolutionHandler().computeDataTypeEvolutionMap(subprocessDefinition));
        } else {
          // When no definition is found under the null suffix, the flow analysis override is used,
          // and otherwise the record's own suffix at index 4.
          overrideSuffix = optionalOverrideSuffix.orElseGet(() -> (String) actorRequest.getAtIndex(4));
        }
        verifyInitiateProcessAuthorization(actorRequest, overrideSuffix, pmid::set);
      }
      // For example, at depth 2 with a limit of 2, validateSubprocessDepth evaluates 2 + 1 > 2 and
      // throws before any request exists.
      validateSubprocessDepth(pmid.get() == null ? config.getMaxSubDepth() : processConfig.getMaxSubDepth());
      // This local variable shadows the field, so only the built request sees the incremented
      // depth.
      depth = this.depth + 1;
    } else {
      depth = this.depth;
    }
    boolean isKProcess = pmid.get() != null;
    // Together, synchronous and K process requests decide whether the stack is copied, whether a
    // frame is pushed, and whether the external flag can be set.
    boolean syncOrK = synchronousActorRequest || isKProcess;
    //asynchronous requests outside of this actor start with a new stack, all others keep a copy of the existing stack
    ActorFrameStack copyOfStack = (syncOrK) || (requestInnerActor) || (requestSiblingOrSelf) ?
        new ActorFrameStack(stack) : new ActorFrameStack();
    //if this flow is a sibling or self, the shared top frame is popped
    if (requestSiblingOrSelf) {
      // The pop runs on the stack built for the request, not on this actor's own stack field.
      copyOfStack.pop();
    }
    //if a frame should be pushed, a frame is pushed at the current statement index
    if (syncOrK) {
      // Inner-actor and expose-data requests get the data-exposed frame option; all other requests
      // get the option without data exposed.
      copyOfStack.push(
          (requestInnerActor) || (requestExposeData) ?
              currentActorFrame(statementIndex, ActorFrameDataFrameOption.WITH_DATA_EXPOSED) :
              currentActorFrame(statementIndex, ActorFrameDataFrameOption.WITHOUT_DATA_EXPOSED)
      );
    }
    // Subprocess requests never inherit the debugged-actor flag.
    boolean debugFlag = !requestSubprocess && ActorRequestFlags.isDebuggedActor(map);
    Long timeoutToPropagate = ActorRequestTimeout.timeoutToPropagate(actorRequest, timeout);
    int initiateFlags = ActorRequestFlags.initiateFlagMasks(map);
    if (!actorDefinition.isOuter()) {
      //if this process is not the outer process, clear initiate flag 1
      initiateFlags = ActorRequestFlags.removeFlag(initiateFlags, 1);
    }

    // Asynchronous is set only for non-synchronous subprocess requests, external only when neither
    // synchronous nor K, flag 2 follows debugFlag, side effect only for an outer actor invoked by
    // a function actor, and the incoming parent runtime uuid only for subprocess requests.
    ActorRequestEvaluable actorRequestEvaluable = builderContext.get()
        .setOverrideSuffix(overrideSuffix)
        .setInvokerDefinitionUuid(invokerDefinitionUuid)
        .setInvokerUuid(invokerUuid)
        .setDepth(depth)
        .setPartition(partition)
        .setPmid(pmid.get())
        .setAsynchronous((requestSubprocess) && (!synchronousActorRequest))
        .setExternal(requestExternal && !syncOrK)
        .setTimeout(timeoutToPropagate)
        .setInitiateFlags(
            debugFlag ?
                ActorRequestFlags.addFlag(initiateFlags, 2) :
                ActorRequestFlags.removeFlag(initiateFlags, 2)
        )
        .setMap(ImmutableDictionary.empty().set(
            "dteMap", Type.MAP.valueOf(dteMap)
        ))
        .setSideEffect(
            actorDefinition.isOuter() && ActorRequestFlags.isInvokedByFunctionActor(map)
        )
        .setIncomingParentRuntimeUuid((requestSubprocess) ? parentRuntimeUuid : null)
        .build(actorRequest, nextInvokingUserSession, copyOfStack);
    if (LOG.isDebugEnabled() && requestSubprocess) {
      LOG.debug(
          getIdentifierForLogMessage() + " Invoking subprocess as current user [" + serviceContext.getName() + "]: "
              + actorRequestEvaluable.getIdentifierForLogMessage(true));
      PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.SUBPROCESS_INVOKED, this);
    }
    // A non-K subprocess has a runtime uuid, which is recorded in history and as a child in the
    // process bindings; a K process request records only the initiating node with a placeholder
    // child.
    if (requestSubprocess) {
      if (!isKProcess) {
        String subprocessUuid = actorRequestEvaluable.getRuntimeUuid();
        if (eventBuilder != null) {
          eventBuilder.setSubprocessUuid(subprocessUuid)
              .setSubprocessDefinitionUuid(actorRequestEvaluable.getActorDefinitionUuid())
              .addEventType(EPExHistoryEventType.SUBPROCESS_CALL);
        }
        bindings.getProcessBindingsAccess().addChildRuntimeAndNodeUuids(subprocessUuid, invokerUuid, synchronousActorRequest);
      } else {
        bindings.getProcessBindingsAccess()
            .addNodeInitiatorRuntimeUuidAndPlaceholderChildUuid(invokerUuid, synchronousActorRequest);
      }
      // The toEPEx argument is true exactly when the subprocess is not a K process.
      writeSPSSMetricsRecordData(actorRequest, !isKProcess);
    }
    return actorRequestEvaluable;
  }

  /**
   * Records one SPSS data point for a subprocess request, but only when its parameter dictionary
   * at record index 2 contains the async binding key.
   */
  private void writeSPSSMetricsRecordData(com.torneno.core.data.Record actorRequest, boolean toEPEx) {
    ImmutableDictionary params = (ImmutableDictionary) actorRequest.getAtIndex(2);
    //Only record for requests whose parameters carry the async binding
    if (params != null && params.containsKey(StaticScope.BIND_ASYNC.toString(true))) {
      Value versionValue = params.get(StaticScope.BIND_SPSS_VERS.toString(true));
      // A missing version binding counts as not V2; only the exact string "2" counts as V2.
      boolean isV2 = versionValue != null && "2".equals(versionValue.getValue());
      boolean isAsync = params.get(StaticScope.BIND_ASYNC.toString(true)).booleanValue();
      // The final argument passed is the negation of the async binding value.
      SPSSMetrics.recordData(isV2, 3, toEPEx, !isAsync);
    }
  }

  /**
   * A definition found under the uuid and suffix is authorized as a process model by uuid.
   * Otherwise a K process model id is looked up, authorized, and reported through pmidConsumer.
   * When neither exists, no check is made here and pmidConsumer is never called.
   */
  private void verifyInitiateProcessAuthorization(com.torneno.core.data.Record actorRequest, String actorSuffix, LongConsumer pmidConsumer) {
    String actorUuid = (String) actorRequest.getAtIndex(1);
    if (ActorRequestEvaluableUtils.getActorDefinition(actorUuid, actorSuffix).isPresent()) {
      processModelAuthorizer.verifyInitiateProcessAuthorization(serviceContext, actorUuid);
    } else {
      Optional<Long> optionalPmId = ActorRequestEvaluableUtils.retrieveKProcessModelId(actorUuid);
      if (optionalPmId.isPresent()) {
        Long pmId = optionalPmId.get();
        processModelAuthorizer.verifyInitiateProcessAuthorizationInK(serviceContext, pmId);
        pmidConsumer.accept(pmId);
      }
    }
  }

  /* Enforce guardrail "Maximum Depth of Subprocess Executions" */
  private void validateSubprocessDepth(int maxSubDepth) {
    // The new subprocess would sit at depth + 1, so reaching the limit exactly is allowed: with a
    // limit of 5, depth 4 passes (5 > 5 is false) and depth 5 throws.
    if (depth + 1 > maxSubDepth) {
      String displayName = getTaskNameForException();
      throw new AutoscaledProcessGuardrailRuntimeException(
          '"' + displayName + "\" tried to instantiate a subprocess with depth greater than the limit of "
              + maxSubDepth + "."
      );
    }
  }

  /* Enforce guardrail "Maximum Node Executions" */
  private void validateInstanceCount() {
    // Only fresh starts of loop-head actors are counted, so resuming from a continuation never
    // adds to the count.
    if (continueAt < 0 && actorDefinition.hasAnnotation(ActorAnnotation.LOOP_HEAD)) {
      // Without a visible frame at depth 1 there is no scope to count against, so the guardrail
      // does not apply.
      ActorFrame outerActorFrame = stack.getVisibleActorFrameAtDepth(1).orElse(null);
      if (outerActorFrame == null) {
        return;
      }
      String key = outerActorFrame.getRuntimeScopeUuid() + ":" + getActorDefinitionUuid();

      // The first run stores 1 and each later run stores count + 1; for example, with a limit of 3
      // and a stored count of 3, the prepared count is 4 and the method throws without updating
      // the cache.
      Integer count = (Integer) epexInstanceCache.get(key);
      if (count == null) {
        epexInstanceCache.fastPut(key, 1);
      } else {
        int preparedCount = count + 1;
        if (preparedCount > config.getMaxInstances()) {
          String displayName = getTaskNameForException();
          throw new AutoscaledProcessGuardrailRuntimeException(
              "The number of node executions for \"" + displayName + "\" would exceed the limit of " + config.getMaxInstances() + "."
          );
        }
        epexInstanceCache.fastPut(key, preparedCount);
      }
    }
  }

  /**
   * Steps run in this order: the guardrail check, outer-process start metrics, the running node
   * status, then evaluation. History timestamps are set even when evaluation throws, while
   * property indexing and subprocess debug logging happen only after a successful evaluation.
   */
  @Override
  public ActorResult eval() {
    if (LOG.isDebugEnabled()) {
      LOG.debug(getIdentifierForLogMessage() + " Evaluating as [" + serviceContext.getIdentity().getIdentity() + "] " +
          "(locale=" + serviceContext.getLocale() + ", timeZone=" + serviceContext.getTimeZone().getID() +
          ", calendarID=" + serviceContext.getCalendarID() + ")");
      PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.EVALUATION, this);
    }
    ActorResult actorResult;
    try {
      // Runs before beforeOuterActorStart, so a run rejected by the guardrail is never counted as
      // a started process.
      validateInstanceCount();
      beforeOuterActorStart();
      if (continueAt < 0) { //starting from beginning
        //only actors with a parent actor definition set their node status in the task bindings
        if (parentActorDefinition != null) {
          bindings.getTaskBindingsAccess().setNodeStatus(ElasticNodeStatus.NS_RUNNING);
        }
        if (eventBuilder != null) {
          eventBuilder.setNodeStatus(ElasticNodeStatus.NS_RUNNING);
        }
      }
      //evaluate the statements, with a timeout if the actor definition requires one
      try (CloseableSpan span = TracingHelper.createCloseableSpanIfParent("evaluateActorScript")) {
        // Only definitions that ActorDefinitionUtil marks for a timeout are run on the executor
        // thread; all others are evaluated on the calling thread.
        actorResult = ActorDefinitionUtil.shouldEvalWithTimeout(actorDefinition) ? evalInnerWithTimeout() : evalInner();
      }
    } finally {
      if (eventBuilder != null) {
        // Placed in the finally block so that failed evaluations still have their history
        // timestamps set.
        eventBuilder.setHistoryEventAndBucketTimestamps();
      }
    }
    // Skipped when evaluation throws, because it comes after the try block.
    afterOuterActorStart();
    // Logs only requests whose target definition is outer, labelled synchronous or asynchronous
    // from the request's asynchronous flag.
    if (LOG.isDebugEnabled() && ActorDefinitionUtil.isSubprocessNode(actorDefinition)) {
      for (ActorRequestEvaluable actorRequest : actorResult.getActorRequests()) {
        final Optional<ActorDefinition> optionalActorDefinition = actorRequest.getActorDefinition();
        if (optionalActorDefinition.isPresent() && optionalActorDefinition.get().isOuter()) {
          final String subprocessType = actorRequest.isAsynchronous() ? "asynchronous" : "synchronous";
          LOG.debug(getIdentifierForLogMessage() + " Starting " + subprocessType + " subprocess in EPEx: "
              + actorRequest.getIdentifierForLogMessage(true));
          PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.SUBPROCESS_IN_EPEX_STARTED, this);
        }
      }
    }
    return actorResult;
  }

  /**
   * Runs evalInner on preparedActorExecutorService and waits up to
   * DEFAULT_ACTOR_TIMEOUT_IN_SECONDS. Each failure mode is mapped to a single exception type, so
   * callers see either the result or one categorized runtime exception.
   */
  private ActorResult evalInnerWithTimeout() {
    Future<ActorResult> evalInnerResult = preparedActorExecutorService.submit((Callable<ActorResult>) this::evalInner);
    try {
      return evalInnerResult.get(DEFAULT_ACTOR_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      // Cancelling with true interrupts the worker thread; statements it evaluated before the
      // interrupt are not rolled back here.
      evalInnerResult.cancel(true);
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordTimeoutActor();
      //If evaluation timeout is exceeded, throw as timeout exception
      throw new AutoscaledProcessTimeoutException(
          "Could not evaluate prepared actor [" + actorDefinition.getUuid() + "]; actor timeout exceeded"
      );
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      // Exceptions that are already categorized are rethrown unchanged so that callers keep the
      // original category; anything else is wrapped with the actor definition uuid.
      if (cause instanceof AutoscaledProcessRuntimeException) {
        // Already categorized the exception, rethrow
        AutoscaledProcessRuntimeException epexRuntimeExceptionCause = (AutoscaledProcessRuntimeException) cause;
        throw epexRuntimeExceptionCause;
      }
      throw new AutoscaledProcessRuntimeException("Could not evaluate prepared actor [" + actorDefinition.getUuid() + "]", cause);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a script context from the bindings, resolves where to start, then evaluates statements
   * one by one. The loop either returns early, on a suspension, a final value or an actor-result
   * value, or falls through to a final snapshot flush and a terminate result or plain result.
   */
  private ActorResult evalInner() {
    EvalPath evalPath = EvalPath.init();
    List<Tree> statements = actorDefinition.getStatements();
    int length = statements.size();
    // This local copy shadows the field, so applyContinuationValue can move the start index
    // without changing the actor's recorded continuation point.
    int continueAt = this.continueAt;
    Optional<String> optionalInvocationSuffix = actorDefinition.getInvocationSuffix();
    AppianScriptContext appianScriptContext = AppianScriptContextBuilder.init()
        .enableEPEx()
        .bindings(bindings.toAppianBindings())
        .actorInvocationSuffix(optionalInvocationSuffix.orElse(""))
        .name(runtimeUuid) //bound name, a bit of a vague value name
        .domain(actorDefinition.getDefaultDomain())
        .serviceContext(serviceContext).build();
    //if we are continuing an actor with await at, place the continuation value into the appropriate declaration
    if (continueAt >= 0) {
      try {
        // Returns the index of the next statement to run after the continuation value has been
        // stored.
        continueAt = PreparedActorScriptUtil.applyContinuationValue(appianScriptContext, statements, continueAt, continuationValue, bindings);
      } catch (AutoscaledProcessRetriggerEventException autoscaledProcessRetriggerEventException) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Event has retriggered using the same token [" + autoscaledProcessRetriggerEventException.getToken() + "], will be filtered out",
              autoscaledProcessRetriggerEventException
          );
        }
        // Ignore the retriggered continuation event and filter it out
        return ActorResult.filter(FILTERED_EVENT_CONFIGURATION);
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
      // For example, with 4 statements, a continuation that returns index 4 leaves nothing to run,
      // so the shared ignore result is returned.
      if (continueAt >= length) {
        return ACTOR_RESULT_IGNORE;
      }
    } else {
      continueAt = 0;
    }
    //snapshot tracking, used to storing and flusing the elements inside a snapshot
    List<SnapshotElement> snapshotElements = new ArrayList<>(); //keeps assignment order within a snapshot
    // A null value means no snapshot is open; assignValue sets it when an annotated assignment
    // starts one and clears it on a plain assignment.
    String currentSnapshot = null;
    List<ActorRequestEvaluable> actorRequestEvaluables = new ArrayList<>();
    for (int statementIndex = continueAt; statementIndex < length; statementIndex++) {
      try {
        //process statement by statement
        final Tree tree = statements.get(statementIndex);
        // Runs before the statement is evaluated, so pending snapshot writes are stored before an
        // assignment outside that snapshot executes.
        currentSnapshot = flushSnapshotIfTreeWillChangeSnapshot(tree, snapshotElements, currentSnapshot, appianScriptContext);
        // The evaluation path carries the statement index, which identifies the statement's
        // position during evaluation.
        Value valueBeforeDereference = tree.eval(evalPath.addPosition(statementIndex), appianScriptContext);
        final Value value = PreparedActorScriptUtil.validateStatementValue(valueBeforeDereference, statementIndex, getActorDefinitionUuid());
        boolean finalElement = statementIndex == (length - 1);
        Type type = value.getType();
        if (Type.ACTOR_REQUEST.equals(type)) { //new initiation of an actor or subprocess
          //actor request is a synchronous subprocess:
          //  the subprocess result is yielded back to this frame upon completion ("continuation"),
          //  which means we will be suspended after we pass to the appian.actor engine to initiate the actor
          boolean synchronous = value instanceof Value.Assignment;
          final ActorRequestEvaluable actorRequestEvaluable = buildActorRequestEvaluable(
              (com.torneno.core.data.Record) value.getValue(), synchronous, statementIndex);
          EPExPreconditions.requireNonNullEPEx(actorRequestEvaluable, "Cannot request null actor");
          actorRequestEvaluables.add(actorRequestEvaluable);
          // The returned result carries every request gathered so far, including earlier
          // asynchronous ones, and the flush drops local annotations only for the synchronous
          // case.
          if (synchronous || actorRequestEvaluable.getKProcessModelId().isPresent()) {
            //synchronous or K process requests always suspends the current execution context
            flushSnapshot(snapshotElements, currentSnapshot, synchronous, appianScriptContext);
            return ActorResult.of(IGNORE, false, true, finalElement, actorRequestEvaluables);
          }
        } else if (Type.LIST_OF_ACTOR_REQUEST.equals(type)) {
          // A list of requests cannot be assigned synchronously; the error reports statementIndex
          // + 1.
          if (value instanceof Value.Assignment) {
            throw new InvalidStatementRuntimeException(
                "Cannot assign synchronous result of list of actor request", statementIndex + 1);
          }
          com.torneno.core.data.Record[] actorRequestRecords = (com.torneno.core.data.Record[]) value.getValue();
          // A null array yields no requests, and null entries are skipped rather than rejected.
          if (actorRequestRecords != null) {
            for (com.torneno.core.data.Record actorRequest : actorRequestRecords) {
              final ActorRequestEvaluable actorRequestEvaluable = buildActorRequestEvaluable(actorRequest, false, statementIndex);
              if (actorRequestEvaluable != null) {
                actorRequestEvaluables.add(actorRequestEvaluable);
              }
            }
          }
        } else if (Type.IGNORE.equals(type) || Type.LIST_OF_IGNORE.equals(type)) {
          //if actor definition is not statement and this is final element, is assumed to be valid return;
          if (finalElement && !actorDefinition.isStatement()) {
            flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
            return ActorResult.of(IGNORE, true, false, finalElement, actorRequestEvaluables);
          }
        } else if (value instanceof Value.Assignment) {
          EvaluationValidation.checkValueAssignmentValidity((Value.Assignment) value, bindings);
          currentSnapshot = assignValue((Value.Assignment) value, statementIndex, snapshotElements, currentSnapshot, appianScriptContext);
        } else if (Type.ACTOR_RESULT.equals(value.getType())) {
          logFailedConditionMetricsForTimerEvent(value);
          flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
          return ActorResult.of(
              (com.torneno.core.data.Record) value.getValue(), Cleanup.EVENT_CONFIG_TERMINATE, FILTERED_EVENT_CONFIGURATION,
              actorRequestEvaluables
          );

        } else { //some other value is returned, such as a literal value, which has no side-effects, so cannot be handled as a statement
          // For example, a literal as the last of 5 statements in a non-statement definition
          // becomes the dereferenced return value, while the same literal at index 2 throws with
          // "element 3 (based at 1)".
          if (finalElement && !actorDefinition.isStatement()) {
            flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
            return ActorResult.of(value.dereference(), true, false, finalElement, actorRequestEvaluables);
          }
          throw new InvalidStatementRuntimeException(
              "Unexpected expression value of type [" + type + "] with no side effect in statement list of ["
                  + getActorDefinitionUuid() + "] at element " + (statementIndex + 1) + BASED_AT_1,
              statementIndex + 1
          );
        }
      } catch (InvalidStatementRuntimeException e) {
        LOG.error("Error processing statement list at element " + (statementIndex + 1) + BASED_AT_1, e);
        PreparedActorNonSensitiveLogger.nsErrorPreparedActorEvaluationFailedAtStatement(statementIndex, e);
        throw e;
      } catch (Error | AutoscaledProcessAuthorizationException | ActorRequestSizeException error) {
        throw error;
      } catch (final Throwable throwable) {
        LOG.error("Error processing statement list at element " + (statementIndex + 1) + BASED_AT_1, throwable);
        PreparedActorNonSensitiveLogger.nsErrorPreparedActorEvaluationFailedAtStatement(statementIndex, throwable);
        throw new InvalidStatementRuntimeException(
            "Unexpected exception in statement list at element " + (statementIndex + 1) + BASED_AT_1,
            statementIndex + 1, throwable
        );
      }
    } //end statement loop
    // A privilege failure on this last flush is only logged, and the result below is still
    // returned.
    try {
      //all statements processed without suspending or returning, so final snapshot flush keeping local annotations
      flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
    } catch (InsufficientPrivilegesException e) {
      LOG.error("Insufficient privileges to flush statement", e);
      PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.INSUFFICIENT_PRIVILEGES, this, e);
    }
    // A terminate result carries only the cleanup configuration, so requests gathered by the loop
    // are not part of it.
    if (ActorDefinitionUtil.hasTerminateEvent(actorDefinition)) {
      return ActorResult.terminate(Cleanup.EVENT_CONFIG_TERMINATE);
    }
    return ActorResult.of(IGNORE, actorRequestEvaluables);
  }

  private void logFailedConditionMetricsForTimerEvent(Value actorResultValue) {
    // Counts timer events that were filtered out because their condition was not met;
    // failures while reading the result map are ignored
    try {
      // The result record's "map" field is cast to a dictionary with the default session, and only
      // a "conditionalType" of "timer" increments the counter.
      ImmutableDictionary actorResultMap = (ImmutableDictionary) Type.MAP.castStorage(
          ((com.torneno.core.data.Record) actorResultValue.getValue()).getValue("map"), DefaultSession.getDefaultSession());
      if (actorResultMap.getValue("conditionalType").toString().equals("timer")) {
        TimerEventNodePerformanceMetricsLogger.incrementTotalFilteredByConditionTimerCounter();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Before the start of an outer processes
   */
  private void beforeOuterActorStart() {
    // A null parent definition marks an outer process; because this runs on every eval, a
    // continuation of an outer actor is counted as well.
    if (parentActorDefinition == null) {
      ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordProcessStart();
      ProductMetricsAggregatedDataCollector.recordData(TOTAL_STARTED_PRODUCT_METRIC_KEY);
    }
  }

  /**
   * After the start of an outer process, index its process properties
   */
  private void afterOuterActorStart() {
    if (parentActorDefinition == null) {
      bindings.getProcessBindingsAccess().indexProcessProperties();
    }
  }

  /**
   * Annotated assignments are buffered under their snapshot name and the open snapshot name is
   * returned. A plain assignment flushes any pending snapshot, is written directly, and returns
   * null. For example, a@S1, b@S1, c@S2, d writes [a, b] to S1 when c arrives, writes [c] to S2
   * when d arrives, and writes d on its own.
   */
  private String assignValue(final Value.Assignment valueToAssign, int statementIndex, List<SnapshotElement> snapshotElements,
      String currentSnapshot, AppianScriptContext appianScriptContext) throws InsufficientPrivilegesException {
    String specifiedSnapshot = PreparedActorScriptUtil.snapshot(valueToAssign.getAnnotation(ActorAnnotation.SNAPSHOT));
    if (specifiedSnapshot != null) {
      if (specifiedSnapshot.equals(currentSnapshot)) {
        snapshotElements.add(new SnapshotElementImpl(valueToAssign, statementIndex));
        return currentSnapshot;
      } else {
        // Flushing an empty pending list does nothing, so starting the first snapshot just begins
        // a new batch.
        flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
        snapshotElements.add(new SnapshotElementImpl(valueToAssign, statementIndex));
        return specifiedSnapshot;
      }
    }
    flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
    bindings.setValue(valueToAssign, statementIndex, appianScriptContext);

    if (eventBuilder != null) {
      // History records the type id of the variable's evolved type from the bindings, not the type
      // of the value that was assigned.
      long declaredTypeId = getEvolvedTypeForProcess(valueToAssign.getId()).getTypeId();
      updateEventBuilderStateWithAssignment(valueToAssign, declaredTypeId);
    }
    return null;
  }

  /**
   * Acts only when a snapshot is open and the next statement is an assignment; other statements
   * leave the snapshot open. Returns null when the next assignment carries no snapshot annotation,
   * and otherwise returns the current name, even after flushing for a different name, so that
   * assignValue starts the new batch.
   */
  private String flushSnapshotIfTreeWillChangeSnapshot(Tree tree, List<SnapshotElement> snapshotElements, String currentSnapshot,
      AppianScriptContext appianScriptContext) throws InsufficientPrivilegesException {
    if (currentSnapshot != null && tree instanceof AssignOperator) {
      //common processing:  flush snapshot if the statement will trigger a change in snapshot context
      //flush previous snapshot if the next statement annotation will not contain the current snapshot
      AssignOperator assignOperator = (AssignOperator) tree;
      Optional<Annotation> optionalAnnotation = assignOperator.getAnnotation(ActorAnnotation.SNAPSHOT);
      if (!optionalAnnotation.isPresent()) {
        flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
        return null;
      }
      String nextStatementSnapshot = PreparedActorScriptUtil.snapshot(optionalAnnotation.get());
      if (!currentSnapshot.equals(nextStatementSnapshot)) {
        flushSnapshot(snapshotElements, currentSnapshot, false, appianScriptContext);
      }
    }
    return currentSnapshot;
  }

  /**
   * Does nothing when no elements are pending. Duplicate targets are reduced first, then the batch
   * is written to the bindings, and only after that does history record each element in list
   * order.
   */
  private void flushSnapshot(List<SnapshotElement> snapshotElements, String currentSnapshot, boolean ignoreLocalAnnotation,
      AppianScriptContext appianScriptContext) throws InsufficientPrivilegesException {
    if (!snapshotElements.isEmpty()) {
      SnapshotCleanser.removeDuplicateAssignmentTargets(snapshotElements); //remove earlier writes of same pv or features
      if (ignoreLocalAnnotation) {
        // Requested only by the suspension path in evalInner for synchronous requests.
        snapshotElements = SnapshotCleanser.removeLocalAnnotation(snapshotElements);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug(getIdentifierForLogMessage() + " Setting snapshot [" + currentSnapshot + "] to [" + snapshotElements.size()
            + "] count of items");
        PreparedActorNonSensitiveLogger.nsDebugPreparedActor(PreparedActorDebugType.SET_SNAPSHOT, this);
      }
      bindings.setSnapshot(snapshotElements, currentSnapshot, appianScriptContext);
      if (eventBuilder != null) {
        for (SnapshotElement se : snapshotElements) {
          long declaredTypeId = getEvolvedTypeForProcess(se.getValue().getId()).getTypeId();
          updateEventBuilderStateWithAssignment(se.getValue(), declaredTypeId);
        }
      }
      snapshotElements.clear();
    }
  }

  private void updateEventBuilderStateWithAssignment(Value.Assignment assignment, long declaredTypeId) {
    // This check runs before the parameter early return, so a start-time assignment is always
    // recorded.
    if (ID_TP_START_TIME.equals(assignment.getId())) {
      // Assigning the start time marks the node as started
      eventBuilder.addEventType(EPExHistoryEventType.NODE_STARTED);
    }
    if (hasPvAssignmentBeenInitializedByParameter(assignment)) {
      // This is an "outer" process with a !pv that is initialized by passing it
      // in as a parameter, so the !pv state on the eventBuilder is not updated here.
      return;
    }
    // An outer actor validates against its own annotations, while an inner actor uses the parent
    // definition's annotations for the assigned id.
    if (parentActorDefinition == null) {
      eventBuilder.validateAndUpdateState(assignment, declaredTypeId);
    } else {
      // Inner actors use the parent actor definition annotations for the assigned variable
      eventBuilder.validateAndUpdateState(
          assignment, parentActorDefinition.getStaticScope().getAnnotationList(assignment.getId()), declaredTypeId
      );
    }
  }

  private Type<?> getEvolvedTypeForProcess(Id id) {
    return bindings.getType(bindings.idScopeInfoOrNull(id));
  }

  private ActorDefinition actorDefinitionForCleanup() {
    // The parent's CLEANUP annotation takes precedence over this actor's own; null means neither
    // definition has one, and the defaults apply.
    if (parentActorDefinition != null && parentActorDefinition.hasAnnotation(ActorAnnotation.CLEANUP)) {
      return parentActorDefinition;
    } else if (actorDefinition.hasAnnotation(ActorAnnotation.CLEANUP)) {
      return actorDefinition;
    } else {
      return null;
    }
  }

  private boolean hasPvAssignmentBeenInitializedByParameter(Value.Assignment assignment) {
    if (!Domain.PV.equals(assignment.getId().getDomain())) {
      return false;
    }
    // True only for a process variable in an outer actor whose id is among the parameters passed
    // in.
    boolean isOuterActor = parentActorDefinition == null;
    boolean haveParametersBeenPassed = !bindings.getParametersPassed().isEmpty();
    boolean hasPvBeenInitializedByParameter = bindings.getParametersPassed().contains(assignment.getId());
    return isOuterActor && haveParametersBeenPassed && hasPvBeenInitializedByParameter;
  }

  /**
   * Cleanup is enabled by default and an enable=false annotation yields an empty Optional. Day
   * values become minutes; for example, archiveAfterDays 2 becomes 2880, while an unset value
   * stays -1. Parameters for deletion are always built when cleanup is enabled.
   */
  public Optional<ImmutableDictionary> prepareCleanupParameters() {
    // This message is logged only when a parent runtime exists and this definition lacks the END
    // annotation.
    if (parentRuntimeUuid != null && LOG.isDebugEnabled() && !actorDefinition.hasAnnotation(ActorAnnotation.END)) {
      LOG.debug("Process became inactive on other than an END node [" + actorDefinition.getUuid() + "]");
    }
    boolean enable = CLEANUP_DEFAULT_ENABLE;
    ActorDefinition actorDefinitionForCleanup = actorDefinitionForCleanup();
    if (actorDefinitionForCleanup != null) {
      Optional<Value> optionalEnableValue = actorDefinitionForCleanup.getAnnotationValue(ActorAnnotation.CLEANUP, CLEANUP_ENABLE);
      if (optionalEnableValue.isPresent()) {
        enable = optionalEnableValue.get().booleanValue();
      }
    }
    if (!enable) {
      return Optional.empty();
    }
    int archiveAfterMinutes = CLEANUP_ARCHIVE_AFTER_DAYS_INT;
    int deleteAfterMinutes = CLEANUP_DELETE_AFTER_DAYS_INT;
    if (actorDefinitionForCleanup != null) {
      Optional<Value> archiveAfterDays = actorDefinitionForCleanup.getAnnotationValue(ActorAnnotation.CLEANUP, CLEANUP_ARCHIVE_AFTER_DAYS);
      if (archiveAfterDays.isPresent()) {
        archiveAfterMinutes = MINUTES_PER_DAY * archiveAfterDays.get().intValue();
      }
      Optional<Value> deleteAfterDays = actorDefinitionForCleanup.getAnnotationValue(ActorAnnotation.CLEANUP, CLEANUP_DELETE_AFTER_DAYS);
      if (deleteAfterDays.isPresent()) {
        deleteAfterMinutes = MINUTES_PER_DAY * deleteAfterDays.get().intValue();
      }
    }
    if (archiveAfterMinutes >= 0) {
      archive(archiveAfterMinutes);
    }
    return Optional.of(prepareCleanupParameters(deleteAfterMinutes));
  }

  /**
   * Without a DeleteConfig, an empty dictionary is returned after an info log.
   */
  private ImmutableDictionary prepareCleanupParameters(int deleteAfterMinutes) {
    EPExBindings cleanupBindings = getBindings();
    if (cleanupBindings != null) {
      Optional<DeleteConfig> optionalDeleteConfig = deleteConfig(deleteAfterMinutes);
      if (optionalDeleteConfig.isPresent()) {
        return cleanupBindings.prepareCleanupParameters(optionalDeleteConfig.get());
      }
      LOG.info("No DeleteConfig provided for actor, process data will not be deleted: " + getIdentifierForLogMessage());
    }
    return ImmutableDictionary.empty();
  }

  public Optional<DeleteConfig> deleteConfig(int deleteAfterMinutes) {
    // The configuration is built from the current time and the bindings' data retention
    // configuration.
    return DeleteConfig.forActorUsingEPExDataRetentionConfig(System.currentTimeMillis(), getBindings());
  }

  private void archive(int archiveAfterMinutes) {
    // archiving is not implemented
  }

  @Override
  public String toString() {
    // The expression string is rendered from the continuation point.
    return actorDefinition.toExpressionString(continueAt);
  }

  /**
   * Combines the definition and runtime identifier, the localized friendly name and the suffix; it
   * is used in every debug and info message in this class.
   */
  private String getIdentifierForLogMessage() {
    return ActorRequestEvaluableUtils.getIdentifierForLogMessage(actorDefinition, runtimeUuid) + " Name ["
        + ActorDefinitionUtil.getFriendlyName(actorDefinition, PreparedActorScriptUtil.getGlobalizationService()) + "] Suffix [" + suffix
        + "]";
  }

  private String getTaskNameForException() {
    return ActorDefinitionUtil.getTaskNameForException(bindings, actorDefinition, PreparedActorScriptUtil.getGlobalizationService());
  }

  public Optional<Integer> getPartition() {
    return Optional.ofNullable(partition);
  }

  /**
   * Data-frame option of an actor frame pushed for a request
   */
  private enum ActorFrameDataFrameOption {
    WITH_DATA_EXPOSED(0),
    WITHOUT_DATA_EXPOSED(2);

    private final int dataFrameOnly;

    ActorFrameDataFrameOption(int dataFrameOnly) {
      this.dataFrameOnly = dataFrameOnly;
    }

    int getDataFrameOnlyValue() {
      return dataFrameOnly;
    }
  }
}
