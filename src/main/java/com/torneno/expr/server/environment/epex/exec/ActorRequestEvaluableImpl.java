/*
 * Wraps one positional record that describes an actor request, or the continuation of one, and
 * turns it into a prepared unit ready to run. prepareActor picks the path: yielded actors first,
 * then by domain, to actions, actors and system processes. An actor goes straight to K process
 * preparation when its process model id is already cached, and otherwise to actor script
 * preparation. Actor script preparation resolves the definition and the run-as user, pushes a data
 * frame, and builds bindings seeded with parameters and process bookkeeping. History event
 * builders exist only when a feature toggle is on, and each use of one here checks for null.
 * Equality and hashing both compare the record's JSON form.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.fn.info.CurrentUser;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exceptions.ActorPreparationException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.InvalidActorDefinitionRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableDebugType;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableErrorType;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metrics.MetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.ProcessModelUuidIdCache;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.i18n.LocaleRepository;
import com.torneno.process.ProcessInstanceContinuationKParentInformation;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.execution.service.ProcessStateEnum;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingContext;
import com.torneno.tracing.TracingHelper;
import com.torneno.util.ImmutableTimeZone;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Represents an actor request or a continuation of an actor request.
 * <p>
 * The data type evolution handler from the top-level invocation context for
 * the process is bound at the beginning of evaluation of the outer actor definition.
 */
public class ActorRequestEvaluableImpl implements ActorRequestEvaluable {

  /**
   * Parameters passed in are considered to be provided "at statement -1".
   */
  private static final int PARAMS_PASSED_AT_STATEMENT_INDEX = -1;

  private static final Logger LOG = Logger.getLogger(ActorRequestEvaluableImpl.class);

  /**
   * Role labels used only in the debug message of getRunAsUsername, to say whether the initiator
   * or the designer was resolved.
   */
  private static final String OUTER_ACTOR_INITIATOR = "initiator";
  private static final String OUTER_ACTOR_DESIGNER = "designer";
  /**
   * The out domain's name followed by "!", compared with parameter keys to find output parameters.
   * applyOutToBindings lowercases each key before comparing, while prepareKProcess compares the
   * keys as they are.
   */
  private static final String OUT_PREFIX = Domain.OUT.getDomainName() + "!";

  /**
   * Static and shared by every instance; getExtendedProcessDesignServiceAsAdmin fills it on first
   * use with a service obtained under the administrator context.
   */
  private static ExtendedProcessDesignService extendedProcessDesignServiceAsAdmin;

  /**
   * Read once per instance; decides whether each prepare path creates an EPExHistoryEvent.Builder
   * or passes null.
   */
  private final FeatureToggleConfiguration featureToggleConfiguration = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);

  /**
   * The positional record behind nearly every getter. In this class it holds, by index: 0 actor
   * request record, 1 invoking user session, 2 frame stack, 3 runtime UUID, 4 version string, 5
   * continuation value, 6 continueAt, 7 flag map, 8 incoming definition, 9 incoming, 10 depth, 11
   * timeout, 12 incoming parent runtime UUID, 13 tracing span context.
   */
  private final Record actorRequestEvalRecord;
  /**
   * Passed unchanged into PreparedYieldedActor and PreparedActorScript, and exposed through
   * getActorRequestEvaluableFactorySupplier.
   */
  protected Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
  /**
   * Holds values kept beside the record (partition, root runtime UUID, enqueue timestamp, K
   * process model id and the asynchronous, external and side-effect flags).
   */
  private final ActorRequestEvaluableMetadata metadata;

  /**
   * All three fields come from the builder, so the record and the metadata must already agree when
   * the builder hands them over.
   */
  ActorRequestEvaluableImpl(ActorRequestEvaluableBuilder builder) {
    actorRequestEvalRecord = builder.toActorRequestEvaluableRecord();
    metadata = builder.toActorRequestEvaluableMetadata();
    actorRequestEvaluableFactorySupplier = builder.getActorRequestEvaluableFactorySupplier();
  }

  @Override
  public Record[] getActorFrameStack() {
    // The frame stack can be null; isContinuationPossible, getRunAsUsernameForAction and
    // prepareActorScript test for that before they read it.
    return (Record[]) getActorRequestEvalRecord().getAtIndex(2);
  }

  public ActorRequestEvaluableMetadata getActorRequestEvaluableMetadata() {
    return metadata;
  }

  @Override
  public boolean isContinuationPossible() {
    // A null or empty stack cannot be continued, because there is no frame to return into.
    Record[] actorFrameStack = getActorFrameStack();
    if (actorFrameStack == null || actorFrameStack.length == 0) {
      return false;
    }
    for (Record actorFrame : actorFrameStack) {
      // Field 4 of a frame record is the frame kind marker; a null marker is skipped rather than
      // treated as a call frame, and the first call frame found ends the scan with true.
      Integer dataFrameOnly = (Integer) actorFrame.getAtIndex(4);
      if (dataFrameOnly != null && ActorFrame.isCallFrame(dataFrameOnly)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getRuntimeUuid() {
    return (String) getActorRequestEvalRecord().getAtIndex(3);
  }

  public Optional<String> getParentRuntimeUuid() {
    Optional<ActorFrame> parentActorFrame = getParentActorFrame();
    // The parent is the visible frame at depth 1 of the stack; with no such frame the result is
    // empty.
    return parentActorFrame.map(ActorFrame::getRuntimeScopeUuid);
  }

  @Override
  public String getIncomingParentRuntimeUuid() {
    // Set when a parent process started this request; prepareActorScript stores it as the
    // process's parent reference when it is non-null and non-empty.
    return (String) getActorRequestEvalRecord().getAtIndex(12);
  }

  @Override
  public String getInitiatorUsername() {
    // The session record keeps the order username, calendar id, locale string, timezone id, which
    // is the same order prepareActorScript uses when it rebuilds the record.
    return (String) getInvokingUserSessionRecord().getAtIndex(0);
  }

  @Override
  public Domain getDomain() {
    // The stored domain name at index 3 of the actor request record is resolved through
    // Domain.getDomain; the result drives the domain branches of prepareActor.
    return Domain.getDomain((String) getActorRequestRecord().getAtIndex(3));
  }

  @Override
  public Optional<Integer> getPartition() {
    return getActorRequestEvaluableMetadata().getPartition();
  }

  @Override
  public int getContinueAt() {
    // The stored Integer is unboxed, so the record must hold a value here. A negative value marks
    // a request that starts at the beginning; prepareActorScript uses it to decide whether an
    // outer actor is being started rather than resumed.
    return (Integer) getActorRequestEvalRecord().getAtIndex(6);
  }

  @Override
  public String getSuffix() {
    // The suffix is appended to the definition UUID to form the store key, and the same suffix is
    // also used to look up parent definitions and first-frame definitions.
    return (String) getActorRequestRecord().getAtIndex(4);
  }

  @Override
  public String getAppianVersion() {
    return (String) getActorRequestEvalRecord().getAtIndex(4);
  }

  @Override
  public String getIncomingDefinition() {
    return (String) getActorRequestEvalRecord().getAtIndex(8);
  }

  @Override
  public String getIncoming() {
    // Used as the previous node runtime UUID in history events and as the parent node runtime UUID
    // of a process started by a parent.
    return (String) getActorRequestEvalRecord().getAtIndex(9);
  }

  @Override
  public int getDepth() {
    // The depth is unboxed like continueAt and is passed on to the prepared script, K process and
    // system process.
    return (Integer) getActorRequestEvalRecord().getAtIndex(10);
  }

  @Override
  public Record toRecord() {
    // Returns the held record itself, the same object getActorRequestEvalRecord returns.
    return actorRequestEvalRecord;
  }

  @Override
  public String toJson() {
    // This JSON form is also what toString, equals and hashCode compare, and what a synchronous K
    // process receives as its parent continuation.
    return Type.ACTOR_REQUEST_EVAL.valueOf(getActorRequestEvalRecord()).toJson();
  }

  @Override
  public boolean isExternal() {
    return getActorRequestEvaluableMetadata().isExternal();
  }

  @Override
  public Record getActorRequestEvalRecord() {
    return actorRequestEvalRecord;
  }

  private Record getActorRequestRecord() {
    return (Record) getActorRequestEvalRecord().getAtIndex(0);
  }

  private Record getInvokingUserSessionRecord() {
    return (Record) getActorRequestEvalRecord().getAtIndex(1);
  }

  @Override
  public String getActorDefinitionUuid() {
    return (String) getActorRequestRecord().getAtIndex(1);
  }

  @Override
  public Optional<ActorDefinition> getActorDefinition() {
    // Only actor-domain requests have a stored definition; other domains give empty.
    // retrieveActorDefinition can throw InvalidActorDefinitionRuntimeException, which this method
    // does not catch.
    if (isActor()) {
      ActorDefinitionStore actorDefinitionStore = ActorRequestEvaluableUtils.getActorDefinitionStore(getActorDefinitionUuid());
      return Optional.ofNullable(ActorRequestEvaluableUtils.retrieveActorDefinition(actorDefinitionStore, getActorDefinitionUuid(), getSuffix()));
    }
    return Optional.empty();
  }

  @Override
  public DataProtocolKey getTransactionalIdentifier() {
    Optional<String> parentRuntimeUuid = getParentRuntimeUuid();
    // Without a parent frame the request is its own outer scope, so both UUID arguments are the
    // same. For example, runtime R with no parent gives the pair (R, R), and with parent P it
    // gives (P, R); domain and continueAt are added to form the key.
    String outerScopeRuntimeUuid = parentRuntimeUuid.orElse(getRuntimeUuid());
    return ActorRequestEvaluableUtils.getTransactionalIdentifier(outerScopeRuntimeUuid, getRuntimeUuid(), getDomain(), getContinueAt());
  }

  @Override
  public String getRootRuntimeUuid() {
    // The metadata value, when present, takes priority over anything derived from the frames.
    Optional<String> rootRuntimeUuid = getActorRequestEvaluableMetadata().getRootRuntimeUuid();
    if (rootRuntimeUuid.isPresent()) {
      return rootRuntimeUuid.get();
    }

    Optional<ActorFrame> outerMostFrame = ActorFrameStack.getUltimateActorFrame(getActorFrameStack());
    // Falls back to the outermost frame's runtime scope, and only when the stack yields no such
    // frame does the request count as its own root.
    return outerMostFrame.isPresent() ? outerMostFrame.get().getRuntimeScopeUuid() : getRuntimeUuid();
  }

  public AnnotationList getAnnotations() {
    // Index 0 of the actor request record holds the annotations as records, which
    // ServerActorDefinitionStore.valueOf converts to an AnnotationList.
    return ServerActorDefinitionStore.valueOf((Record[]) getActorRequestRecord().getAtIndex(0));
  }

  public ImmutableDictionary getParams() {
    // Keys are domain-qualified id strings; applyParametersToBindings, setValueForParams,
    // applyOutToBindings and prepareKProcess all read this same dictionary.
    return (ImmutableDictionary) getActorRequestRecord().getAtIndex(2);
  }

  @Override
  public Value getContinuationValue() {
    // Returns the raw Value; prepareKProcessContinuation instead reads index 5 through
    // getValueAtIndex and unwraps its runtime value.
    return (Value) getActorRequestEvalRecord().getAtIndex(5);
  }

  @Override
  public List<ActorFrame> getDataFrames() {
    return Arrays.stream(getActorFrameStack()).map(ActorFrame::of).toList();
  }

  @Override
  public ImmutableDictionary getMap() {
    // The flag map carries the yielded and debugged markers read through ActorRequestFlags, and
    // the optional "dteMap" entry read by prepareActorScript.
    return (ImmutableDictionary) getActorRequestEvalRecord().getAtIndex(7);
  }

  private ServiceContext getServiceContext(String runAsUsername) {
    ServiceContext serviceContext = ServiceContextFactory.getServiceContext(runAsUsername);
    // When the initiator runs the actor, the locale, timezone and calendar captured with the
    // request are applied, so the run follows the settings stored in the session record rather
    // than the user's current ones.
    if (getInitiatorUsername().equals(runAsUsername)) {
      serviceContext.setLocale(getInitiatorLocale());
      serviceContext.setTimeZone(getInitiatorTimeZone());
      serviceContext.setCalendarID(getInitiatorCalendarId());
    } else {
      // Another user (e.g. the designer) runs the actor, so use that user's own locale, timezone and calendar
      ServiceContextFactory.populateServiceContextI18nSettings(serviceContext);
    }
    return serviceContext;
  }

  /**
   * Applies the same rule as getServiceContext but returns only the locale; used by the action and
   * system process paths.
   */
  private Locale getLocale(String runAsUsername) {
    if (getInitiatorUsername().equals(runAsUsername)) {
      return getInitiatorLocale();
    }
    ServiceContext serviceContext = ServiceContextFactory.getServiceContext(runAsUsername);
    ServiceContextFactory.populateServiceContextI18nSettings(serviceContext);
    return serviceContext.getLocale();
  }

  @Override
  public Locale getInitiatorLocale() {
    // Index 2 of the session record holds the locale as a string, which LocaleRepository resolves.
    return LocaleRepository.getLocale((String) getInvokingUserSessionRecord().getAtIndex(2));
  }

  @Override
  public String getInitiatorCalendarId() {
    return (String) getInvokingUserSessionRecord().getAtIndex(1);
  }

  @Override
  public ImmutableTimeZone getInitiatorTimeZone() {
    return ImmutableTimeZone.getTimeZoneOrGMT((String) getInvokingUserSessionRecord().getAtIndex(3));
  }

  @Override
  public PreparedActor prepareActor(DriverAccess driverAccess) {
    String message;
    Exception cannotPrepareException;
    // The span and the metric recorder are closed when the try block ends, so both are closed
    // before the failure is logged and rethrown below.
    try (
        CloseableSpan span = TracingHelper.createDebugCloseableSpanIfParent("prepareActor", TracingContext.AUTOSCALE.getConfigName());
        MetricRecorder recorder = ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorPreparation()
    ) {
      // The yielded flag is checked before the domain, so a yielded request of any domain is
      // prepared as a PreparedYieldedActor.
      if (ActorRequestFlags.isYieldedActor(getMap())) {
        EPExTracingUtils.setTracingTags(this, PreparedYieldedActor.class);
        // A yielded request without a partition throws here; the catch below wraps that
        // NullPointerException in an ActorPreparationException.
        Integer partition = getPartition().orElseThrow(() -> new NullPointerException("Yielded actor request did not have a partition"));
        return new PreparedYieldedActor(toRecord(), partition, driverAccess, actorRequestEvaluableFactorySupplier);
      } else if (isAction()) {
        return prepareAction();
      } else if (isActor()) {
        DeploymentInstance deploymentInstance = ActorRequestEvaluableUtils.getDeploymentInstance(getActorDefinitionUuid());
        ProcessModelUuidIdCache cache = deploymentInstance.getUuidIdCache();
        // The cache maps definition UUIDs to process model ids. A hit skips the definition lookup
        // and prepares a K process at once; entries are added by getPmidFromEPDService and by the
        // fallback in prepareActorScript.
        Long cachedPmId = cache.get(getActorDefinitionUuid());
        if (cachedPmId != null) {
          return prepareKProcess(cachedPmId);
        }
        return prepareActorScript(deploymentInstance, driverAccess);
      } else if (isSystemProcess()) {
        return prepareSystemProcess(ActorRequestEvaluableUtils.getDeploymentInstance(getActorDefinitionUuid()), driverAccess);
      } else {
        // This branch does not return, so control leaves the try with the message and exception
        // set and reaches the shared log-and-throw below.
        message = "Cannot prepare actor of domain [" + getDomain() + "]: unexpected domain";
        cannotPrepareException = new IllegalArgumentException(message);
      }
    } catch (Exception e) {
      // Any failure inside the try, including a definition lookup or service failure, gets this
      // generic message, and the original exception is kept as the cause.
      message = "Cannot prepare actor of domain [" + getDomain() + "]";
      cannotPrepareException = e;
    }
    EPExTracingUtils.logAndAddToTrace(LOG, message, cannotPrepareException);
    // Every path that does not return a prepared actor ends here, so callers see only
    // ActorPreparationException.
    throw new ActorPreparationException(message, cannotPrepareException);
  }

  @Override
  public boolean hasSideEffects() {
    return getActorRequestEvaluableMetadata().hasSideEffects();
  }

  public boolean isDebuggedActor() {
    return ActorRequestFlags.isDebuggedActor(getMap());
  }

  private boolean isAction() {
    return Domain.ACTION.equals(getDomain());
  }

  private boolean isActor() {
    return Domain.ACTOR.equals(getDomain());
  }

  @Override
  public boolean isSystemProcess() {
    return Domain.PROCESS.equals(getDomain());
  }

  /**
   * Lazy initialisation: the first call looks the service up under the administrator context, and
   * later calls reuse the static field.
   */
  private static ExtendedProcessDesignService getExtendedProcessDesignServiceAsAdmin() {
    if (extendedProcessDesignServiceAsAdmin == null) {
      extendedProcessDesignServiceAsAdmin = ServiceLocator.getService(
          ServiceLocator.getAdministratorServiceContext(), "extended-process-design-service");
    }
    return extendedProcessDesignServiceAsAdmin;
  }

  /**
   * Asks the design service for the process model id and wraps its two checked exceptions in an
   * AutoscaledProcessRuntimeException. The id is then cached, so the next prepareActor for the
   * same UUID takes the cache-hit branch.
   */
  private static Long getPmidFromEPDService(DeploymentInstance deploymentInstance, String actorDefinitionUuid) {
    ExtendedProcessDesignService epds = getExtendedProcessDesignServiceAsAdmin();

    Long pmid;
    try {
      pmid = epds.getProcessModelIdByUuid(actorDefinitionUuid);
    } catch (InvalidProcessModelException | PrivilegeException e) {
      throw new AutoscaledProcessRuntimeException("Could not retrieve process model id by UUID [" + actorDefinitionUuid + "] from EPD service", e);
    }

    // put pm uuid -> id in cache
    ProcessModelUuidIdCache cache = deploymentInstance.getUuidIdCache();
    cache.put(actorDefinitionUuid, pmid);

    return pmid;
  }

  private static EPExHistoryEvent.Builder initializeEpexHistoryEventBuilder(
      String outerActorDefinitionUuid,
      String runtimeUuid,
      String processRuntimeUuid,
      String nodeType,
      String nodeActivityClassId,
      String previousNodeRuntimeUuid,
      boolean isOuterActor,
      String nodeActorDefinitionUuid
  ) {
    // The fields set here are common to node and outer actor events; the branch below adds the
    // fields that differ between them.
    EPExHistoryEvent.Builder eventBuilder = EPExHistoryEvent.newBuilder()
        .setOuterActorDefinitionUuid(outerActorDefinitionUuid)
        .setNodeType(nodeType)
        .setNodeActivityClassId(nodeActivityClassId)
        .setIsOuterActorHistoryEvent(isOuterActor)
        .setProcessRuntimeUuid(processRuntimeUuid)
        .setNodeActorDefinitionUuid(nodeActorDefinitionUuid);

    // A node event gets its own runtime UUID and the previous node's UUID, while the outer actor's
    // event instead gets the PROCESS_STARTED type.
    if (!isOuterActor) {
      eventBuilder.setNodeRuntimeUuid(runtimeUuid)
          .setPreviousNodeRuntimeUuid(previousNodeRuntimeUuid);
    } else {
      // If outer actor, set event type here
      eventBuilder.addEventType(EPExHistoryEventType.PROCESS_STARTED);
    }

    return eventBuilder;
  }

  @Override
  public boolean isAsynchronous() {
    return getActorRequestEvaluableMetadata().isAsynchronous();
  }

  @Override
  public Optional<Long> getKProcessModelId() {
    return getActorRequestEvaluableMetadata().getKProcessModelId();
  }

  /**
   * The deployment instance is chosen by the bare UUID, but the store is queried with the suffixed
   * UUID, so the same suffix rule as elsewhere applies.
   */
  protected static Optional<ActorDefinition> getActorDefinition(String actorDefinitionUuid, String suffix) {
    String fullUuid = getFullySpecifiedActorDefinitionUuid(actorDefinitionUuid, suffix);
    return Optional.ofNullable(ActorRequestEvaluableUtils.getDeploymentInstance(actorDefinitionUuid).getActorDefinitionStore().getActorDefinition(fullUuid));
  }

  private static String getFullySpecifiedActorDefinitionUuid(String actorDefinitionUuid, String suffix) {
    // A null suffix counts as empty: ("abc", null) gives "abc", and ("abc", "-2") gives "abc-2".
    String nonNullSuffix = suffix != null ? suffix : "";
    return actorDefinitionUuid + nonNullSuffix;
  }

  /**
   * Walks the formal parameter signature in order, pairing entry i with annotation list i. Each
   * passed value is dereferenced and bound at statement -1, and each missing one goes to
   * applyUnsuppliedParameterToBindings. Leftover bind-domain parameters are added at the end.
   */
  private void applyParametersToBindings(ActorDefinition actorDefinition, EPExBindings bindings, Domain defaultDomain, EPExHistoryEvent.Builder eventBuilder) {
    List<Id> formalParams = actorDefinition.getParameterSignature();
    List<AnnotationList> parameterAnnotations = actorDefinition.getParameterAnnotations();
    Function<Id, Value> parameterRetriever;

    // When an annotation requests it, required process variables are checked against the passed
    // parameters before anything is bound, using the definition's default domain.
    if (ParameterValidation.hasValidateRequiredProcessVariablesAgainst(parameterAnnotations)) {
      parameterRetriever = ActorRequestEvaluableUtils.parameterRetriever(getParams());
      ParameterValidation.validateRequiredProcessVariablesAgainst(parameterRetriever, formalParams, parameterAnnotations, actorDefinition.getDefaultDomain());
      // There are no formal parameters to process
      if (formalParams.isEmpty()) {
        // Only the 'on' parameters need to be set in the bindings
        setValueForParams(getParams(), new HashSet<>(), bindings, defaultDomain);
        return;
      }
    } else {
      // No formal parameters to process
      if (formalParams.isEmpty()) {
        // Only the 'on' parameters need to be set in the bindings
        setValueForParams(getParams(), new HashSet<>(), bindings, defaultDomain);
        return;
      }
      parameterRetriever = ActorRequestEvaluableUtils.parameterRetriever(getParams());
    }
    // Tracks the formal parameters already set so setValueForParams doesn't set them again
    Set<Id> passedAsFormalParam = new HashSet<>();
    // Relies on the annotation list being at least as long as the signature, since it is indexed
    // with the same i.
    for (int i = 0; i < formalParams.size(); i++) {
      Id formalParam = formalParams.get(i);
      AnnotationList parameterAnnotation = parameterAnnotations.get(i);
      // Only apply a domain to the Id if it is default.  Otherwise, use the domain specified by the parameter.
      Id passedKey = formalParam.isDefaultDomain() ? new Id(defaultDomain, formalParam.getOriginalKey()) :
          new Id(Domain.getDomain(formalParam.getDomain().getDomainName()), formalParam.getOriginalKey());
      Value passedValue = parameterRetriever.apply(passedKey);
      if (passedValue != null) {
        // Statement index -1 marks the value as present before the first statement runs.
        // recordParameterAsPassed then notes that the caller supplied it.
        bindings.setValue(passedKey, passedValue.dereference(), PARAMS_PASSED_AT_STATEMENT_INDEX);
        bindings.recordParameterAsPassed(passedKey);
        // record the initial value of passed process variables annotated with log_changes
        if (eventBuilder != null && Domain.PV.equals(passedKey.getDomain()) && parameterAnnotation.hasAnnotation(ActorAnnotation.LOG_CHANGES.getKey())) {
          EPExHistoryAssignment initializationAssignment = EPExHistoryAssignment.getBuilder()
              .operator(Lex.Token.ASSIGN.toString())
              .val(passedValue.getType().valueOf(passedValue.getValue()))
              .processVariableAssignment(true)
              .declaredTypeId(bindings.getType(bindings.idScopeInfoOrNull(passedKey)).getTypeId())
              .build();

          eventBuilder.getProcessVariableAssignments().addAssignment(initializationAssignment, passedKey);
        }
        // Remembering the key keeps setValueForParams from binding the same value a second time as
        // a Variant.
        passedAsFormalParam.add(passedKey);
      } else {
        // Only the two incoming-related ids get a fallback value; any other missing formal
        // parameter stays unbound here.
        applyUnsuppliedParameterToBindings(formalParam, bindings);
      }
    }

    // Any 'on' parameters passed at runtime will not have been added to the bindings at this point and thus will
    // not be available to the actor.  Add those to the bindings if they do not correspond to any formal parameter passed in
    setValueForParams(getParams(), passedAsFormalParam, bindings, defaultDomain);
  }

  /**
   * Adds any 'on' parameters, i.e. values in the !bind domain, that were passed but not set as formal parameters
   * to the bindings. The `BIND.params` parameter is ignored.
   *
   * @param params              the parameters passed in at runtime
   * @param passedAsFormalParam a collection of formal parameters that have been set in the bindings
   * @param bindings            the bindings of the actor during evaluation
   * @param defaultDomain       the actor's default domain
   */
  private void setValueForParams(ImmutableDictionary params, Set<Id> passedAsFormalParam, EPExBindings bindings, Domain defaultDomain) {
    // Each parameter key is requalified the same way as formal parameters. Only keys that end up
    // in the bind domain and were not passed as formal parameters are bound, so with a bind
    // default domain even unqualified keys are bound.
    for (Map.Entry<String, Value> param : params.entrySet()) {
      String stringKey = param.getKey();
      Id rawKey = new Id(stringKey);
      // Re-assign domain if default
      Id key = rawKey.isDefaultDomain() ? new Id(defaultDomain, rawKey.getOriginalKey()) : new Id(rawKey.getDomain(), rawKey.getOriginalKey());
      if (!passedAsFormalParam.contains(key) && Domain.BIND.equals(key.getDomain())) {
        // Do not process the `BIND.params` id
        if (!StaticScope.BIND_PARAMS.equals(key)) {
          Value value = params.getValue(stringKey);
          // Each value is dereferenced, wrapped in a Variant and bound at statement -1.
          bindings.setValue(key, Type.VARIANT.valueOf(new Variant(value.dereference())), PARAMS_PASSED_AT_STATEMENT_INDEX);
        }
      }
    }
  }

  private void applyUnsuppliedParameterToBindings(Id formalParam, EPExBindings bindings) {
    if (StaticScope.TP_INCOMING_DEFINITION.equals(formalParam)) {
      // These fallbacks use set rather than setValue, so they carry no statement index, and they
      // take their values from record indices 8 and 9.
      bindings.set(StaticScope.TP_INCOMING_DEFINITION, Type.STRING.valueOf(getIncomingDefinition()));
    } else if (StaticScope.TP_INCOMING.equals(formalParam)) {
      bindings.set(StaticScope.TP_INCOMING, Type.STRING.valueOf(getIncoming()));
    }
  }

  private void applyOutToBindings(ActorDefinition actorDefinition, EPExBindings bindings) {
    StaticScope staticScope = actorDefinition.getStaticScope();
    Optional<StaticScope.IdInfo> ppOutIdInfo = staticScope.getOptionalIdInfo(StaticScope.PP_OUT);

    // Nothing is bound unless the static scope declares the pp out id; the out-type id is bound
    // only when it is declared too.
    if (ppOutIdInfo.isEmpty()) {
      return;
    }

    List<Id> outParams = new ArrayList<>();
    List<Type> outTypeParams = new ArrayList<>();
    Session session = DefaultSession.getDefaultSession();

    for (Map.Entry<String, Value> param : getParams().entrySet()) {
      String key = param.getKey();
      // A key matches when its lowercase form starts with the prefix. Each matching parameter's
      // value is cast to a Type, and the id and the type are added at the same position in the two
      // lists.
      if (key != null && key.toLowerCase().startsWith(OUT_PREFIX)) {
        Id id = new Id(key);
        Value typeValue = param.getValue();
        Type type = (Type) Type.TYPE.castStorage(typeValue, session);
        outTypeParams.add(type);
        outParams.add(id);
      }
    }

    // Both arrays keep insertion order, so element i of the out list and element i of the type
    // list describe the same output.
    Id[] outParamsArray = outParams.toArray(new Id[0]);
    Type[] outTypeArray = outTypeParams.toArray(new Type[0]);
    Value<Id[]> outParamsValue = Type.LIST_OF_ID_REFERENCE.valueOf(outParamsArray);
    Value<Type[]> outTypeValue = Type.LIST_OF_TYPE.valueOf(outTypeArray);

    bindings.setValue(StaticScope.PP_OUT, outParamsValue, PARAMS_PASSED_AT_STATEMENT_INDEX);

    // Only set pp!out-type when the static scope declares it
    Optional<StaticScope.IdInfo> ppOutTypeInfo = staticScope.getOptionalIdInfo(StaticScope.PP_OUT_TYPE);
    if (ppOutTypeInfo.isPresent()) {
      bindings.setValue(StaticScope.PP_OUT_TYPE, outTypeValue, PARAMS_PASSED_AT_STATEMENT_INDEX);
    }
  }

  /**
   * There are three cases. A declared TP instance UUID is set unless the script itself defines it
   * by its final statement, and a declared PP one follows the same rule. With neither declared, a
   * hidden id is inserted: PP for an actor without a parent definition, TP otherwise.
   */
  private void applyInstanceUuidBindings(ActorDefinition actorDefinition, EPExBindings bindings, ActorDefinition parentActorDefinition) {
    StaticScope staticScope = actorDefinition.getStaticScope();
    Optional<StaticScope.IdInfo> tpInfo = staticScope.getOptionalIdInfo(StaticScope.TP_INSTANCE_UUID);
    // With, for example, 5 statements this is 4, so a definition in any statement of the script
    // counts as a user definition.
    int finalStatementIndex = staticScope.getStatementCount() - 1;
    if (tpInfo.isPresent()) {
      // Optional binding, but if present and not defined by the user then define the Id
      if (!staticScope.isIdDefinedBy(StaticScope.TP_INSTANCE_UUID, finalStatementIndex)) {
        bindings.setValue(StaticScope.TP_INSTANCE_UUID, Type.STRING.valueOf(getRuntimeUuid()), PARAMS_PASSED_AT_STATEMENT_INDEX);
      }
    } else {
      Optional<StaticScope.IdInfo> ppInfo = staticScope.getOptionalIdInfo(StaticScope.PP_INSTANCE_UUID);
      if (ppInfo.isPresent()) {
        // Optional binding, but if present and not defined by the user then define the Id
        if (!staticScope.isIdDefinedBy(StaticScope.PP_INSTANCE_UUID, finalStatementIndex)) {
          bindings.setValue(StaticScope.PP_INSTANCE_UUID, Type.STRING.valueOf(getRuntimeUuid()), PARAMS_PASSED_AT_STATEMENT_INDEX);
        }
      } else {
        // Hidden bindings, may or may not be used, set it always
        bindings.insertValue(parentActorDefinition == null ? StaticScope.PP_INSTANCE_UUID : StaticScope.TP_INSTANCE_UUID, Type.STRING.valueOf(getRuntimeUuid()));
      }
    }
  }

  private void applyTimezoneToBindings(ActorDefinition actorDefinition, EPExBindings bindings, String invokingUserTimezone) {
    // Only outer actors whose timezone annotation has useInitiatorTimeZone set to true get the
    // initiator's timezone id bound.
    if (actorDefinition.isOuter()) {
      Optional<Value> useInitiatorTimezone = actorDefinition.getAnnotationValue(ActorAnnotation.TIMEZONE, "useInitiatorTimeZone");
      if (useInitiatorTimezone.isPresent() && useInitiatorTimezone.get().booleanValue()) {
        bindings.setValue(StaticScope.PP_TIMEZONE, Type.STRING.valueOf(invokingUserTimezone), PARAMS_PASSED_AT_STATEMENT_INDEX);
      }
    }
  }

  private void applyStateToBindings(ActorDefinition actorDefinition, EPExBindings bindings) {
    StaticScope staticScope = actorDefinition.getStaticScope();
    Optional<StaticScope.IdInfo> ppStateIdInfo = staticScope.getOptionalIdInfo(StaticScope.PP_STATE);

    if (ppStateIdInfo.isPresent()) {
      // When the scope declares the state id, a newly prepared actor is bound the active process
      // state code.
      bindings.setValue(StaticScope.PP_STATE, Type.INTEGER.valueOf(Integer.valueOf(ProcessStateEnum.PS_ACTIVE.getCode())), PARAMS_PASSED_AT_STATEMENT_INDEX);
    }
  }

  /**
   * Prepares an actor script request. Continuations of K processes and actors whose definition is missing from the
   * actor definition store are prepared as K process work instead.
   *
   * @param deploymentInstance
   *     global deployment instance data to prepare with
   * @param driverAccess
   *     access to the driver and messaging classes
   * @return a prepared actor, ready to execute
   */
  private PreparedActor prepareActorScript(DeploymentInstance deploymentInstance, DriverAccess driverAccess) {
    EPExTracingUtils.setTracingTags(this, PreparedActorScript.class);

    // A request whose definition UUID is the K continuation UUID, or whose runtime UUID denotes a
    // K process, goes to prepareKProcessContinuation with the suffix as its JSON argument.
    if (ProcessInstanceContinuationKParentInformation.K_CONTINUATION_UUID.equals(getActorDefinitionUuid()) ||
        ActorFactory.fromUuid(getRuntimeUuid()).isKProcess()) {
      // Continuation of a K process: prepare a PreparedKProcessContinuation instead of a PreparedActorScript
      return prepareKProcessContinuation(getSuffix());
    }

    Record[] actorFrameStack = getActorFrameStack();
    ActorFrameStack stack = new ActorFrameStack(actorFrameStack);

    ActorDefinitionStore actorDefinitionStore = deploymentInstance.getActorDefinitionStore();
    final ActorDefinition actorDefinition;
    try {
      actorDefinition = ActorRequestEvaluableUtils.retrieveActorDefinition(
          actorDefinitionStore,
          getActorDefinitionUuid(),
          getSuffix()
      );
    } catch (InvalidActorDefinitionRuntimeException e) {
      // When the store cannot supply the definition, the request is handled as K process work. The
      // id comes from metadata when present, and that id is cached; otherwise it comes from the
      // design service, which caches it itself.
      LOG.debug("Could not retrieve actor definition by UUID [" + getActorDefinitionUuid() + "] from Actor Definition store", e);
      ActorRequestEvaluableNonSensitiveLogger.nsDebugActorRequestEvaluable(ActorRequestEvaluableDebugType.ACTOR_DEFINITION_MISSING, this);

      Long kProcessModelId = getKProcessModelId().orElse(null);
      if (kProcessModelId != null) {
        // Cache pmid
        ProcessModelUuidIdCache cache = deploymentInstance.getUuidIdCache();
        cache.put(getActorDefinitionUuid(), kProcessModelId);
      } else {
        // Otherwise look up the pmid through the EPD service
        kProcessModelId = getPmidFromEPDService(deploymentInstance, getActorDefinitionUuid());
      }

      return prepareKProcess(kProcessModelId);
    }
    // Resolved before the service context is built, because the run-as user decides whether the
    // initiator's stored i18n settings apply.
    String runAsUsername = getRunAsUsername(actorDefinition, getRuntimeUuid(), actorDefinitionStore);
    ServiceContext serviceContext = getServiceContext(runAsUsername);

    // Reconstruct record for prepared actor to contain
    Record invokingUserSession = new Record(
        Type.INVOKING_USER_SESSION,
        new Object[] {
            getInitiatorUsername(),
            getInitiatorCalendarId(),
            getInitiatorLocale().toString(),
            getInitiatorTimeZone().getID()
        }
    );

    // Null when the definition names no parent; isOuterActorDefinition treats that as the outer
    // actor of a process.
    ActorDefinition parentActorDefinition = getParentActorDefinition(actorDefinition, actorDefinitionStore);

    Domain defaultDomain = actorDefinition.getDefaultDomain();

    // push new data frame for the actor
    stack.push(dataFrame());

    // The new data frame is pushed first, so the exported scopes used to build the bindings
    // include this actor's own frame.
    List<ActorFrame> dataFrames = stack.exportedDataFrameScopes();

    EPExBindings bindings = deploymentInstance.getScopeStore().newBindings(
        driverAccess,
        getInitiatorLocale(),
        dataFrames,
        defaultDomain
    );

    // The current user is the service context's name, which is the run-as user, possibly the
    // designer, rather than always the initiator.
    bindings.set(CurrentUser.ID_CURRENT_USER, Type.USERNAME.valueOf(serviceContext.getName()));

    boolean isOuterActorDefinition = isOuterActorDefinition(actorDefinition, parentActorDefinition);

    // Evolved data types are bound only when an outer actor starts from the beginning; a missing
    // "dteMap" entry passes null to the handler.
    if (getContinueAt() < 0 && isOuterActorDefinition) { // An outer actor.
      Value dteMap = getMap().get("dteMap");
      bindings.getDataTypeEvolutionHandler()
          .bindEvolvedTypesForProcess(
              bindings,
              dteMap == null ? null : (Map) dteMap.getValue()
          );
    }

    // Taken from the bindings' outer actor, so nested actors report the process they belong to.
    String processRuntimeUuid = bindings.outerActorRuntimeUuid().toString();

    AnnotationList nodeAnnotations = actorDefinition.getAnnotations();

    // The node type comes from the name annotation and the activity class id from the task
    // annotation; both are null when absent, and a task entry with a null annotation counts as
    // absent.
    String nodeType = nodeAnnotations.getAnnotation(ActorAnnotation.NAME.getKey())
        .map(annotation -> annotation.getAnnotation().getValue().toString())
        .orElse(null);
    String nodeActivityClassId = nodeAnnotations.getAnnotation(ActorAnnotation.TASK.getKey())
        .filter(annotation -> annotation.getAnnotation() != null)
        .map(annotation -> annotation.getAnnotation().getValue().toString())
        .orElse(null);

    final String outerActorDefinitionUuid = bindings.getOuterActorDefinitionUuid();
    final String nodeActorDefinitionUuid = bindings.getCurrentActorDefinition().getUuid();

    // When the toggle is off the builder is null, and applyParametersToBindings,
    // setNodeSecurityContextInEventBuilder and the enqueue-time step each check for that.
    EPExHistoryEvent.Builder eventBuilder = featureToggleConfiguration.isEPExProcessHistoryEventEmissionEnabled() ?
        initializeEpexHistoryEventBuilder(
            outerActorDefinitionUuid,
            getRuntimeUuid(),
            processRuntimeUuid,
            nodeType,
            nodeActivityClassId,
            getIncoming(),
            isOuterActorDefinition,
            nodeActorDefinitionUuid
        ) : null;

    // Parameters are applied first, then the timezone, out lists, state and instance UUID, so
    // these later helpers act on bindings that already hold the passed values.
    applyParametersToBindings(actorDefinition, bindings, defaultDomain, eventBuilder);
    applyTimezoneToBindings(actorDefinition, bindings, getInitiatorTimeZone().getID());
    applyOutToBindings(actorDefinition, bindings);
    applyStateToBindings(actorDefinition, bindings);
    applyInstanceUuidBindings(actorDefinition, bindings, parentActorDefinition);

    String parentRuntimeUuid = null;
    // A non-empty incoming frame stack means a nested actor, whose parent is the outer actor's runtime UUID
    if (actorFrameStack != null && actorFrameStack.length != 0) {
      parentRuntimeUuid = processRuntimeUuid;
    }
    setNodeSecurityContextInEventBuilder(eventBuilder, runAsUsername);
    // The partition may be missing in general; only a freshly started outer actor requires it
    // below.
    Integer partition = getPartition().orElse(null);
    // Set the process enqueue time if this is an outer actor and continuing at the beginning
    if (getContinueAt() < 0 && isOuterActorDefinition) {
      Long enqueueTimeStamp = getEnqueueTimeStamp();
      Objects.requireNonNull(enqueueTimeStamp);
      Objects.requireNonNull(
          partition,
          "Found actor request without parent reference to a Kafka partition"
      );

      bindings.getProcessBindingsAccess()
          .setEventCount(1);

      // Record the parent references when the request came from a parent process
      if (getIncomingParentRuntimeUuid() != null && !getIncomingParentRuntimeUuid().isEmpty()) {
        bindings.getProcessBindingsAccess().setParentRuntimeUuid(getIncomingParentRuntimeUuid());
        bindings.getProcessBindingsAccess().setParentNodeRuntimeUuid(getIncoming());
        bindings.getProcessBindingsAccess().setIsSync(actorFrameStack != null && ActorFrameStack.isSynchronous(actorFrameStack));
      }
      // java.sql.Timestamp takes milliseconds since the epoch, so the metadata's enqueue value is
      // read in that unit.
      Timestamp processEnqueueTimeStamp = new Timestamp(enqueueTimeStamp);
      bindings.getProcessBindingsAccess().setProcessEnqueueTime(processEnqueueTimeStamp);
      bindings.getProcessBindingsAccess().setStartedForDebugging(ActorRequestFlags.isDebuggedActor(getMap()));
      bindings.getProcessBindingsAccess().setPartition(partition);
      bindings.getProcessBindingsAccess().initializeTraversedFlowsMap();
      bindings.getProcessBindingsAccess().initializeNodeStatusesMap();

      bindings.getProcessBindingsAccess().initializeHistoryEventBuckets();
      // A newly started process begins with an active count of 0
      bindings.getProcessBindingsAccess().setActiveCount(0);

      if (eventBuilder != null) {
        eventBuilder.setProcessEnqueueTime(processEnqueueTimeStamp.toInstant());
      }
    }

    // The prepared script receives the rebuilt session, the service context, the bindings and the
    // pushed stack. It also gets continueAt and the continuation value so it can resume at the
    // right statement.
    return new PreparedActorScript(
        invokingUserSession,
        serviceContext,
        getRuntimeUuid(),
        parentRuntimeUuid,
        actorDefinition,
        parentActorDefinition,
        bindings,
        stack,
        getContinueAt(),
        getContinuationValue(),
        getSuffix(),
        getDepth(),
        partition,
        getTimeout(),
        getMap(),
        eventBuilder,
        actorRequestEvaluableFactorySupplier
    );
  }

  private void setNodeSecurityContextInEventBuilder(EPExHistoryEvent.Builder eventBuilder, String runAsUsername) {
    // Without a builder there is nothing to record. Otherwise the run-as user's UUID is looked up
    // under the administrator context, and a null or empty UUID leaves the builder unchanged.
    if (eventBuilder == null) {
      return;
    }

    ExtendedUserService extendedUserService = ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(), "personalization-extended-user-service");
    String uuid = extendedUserService.getUuidByUsername(runAsUsername);
    if (uuid != null && !uuid.isEmpty()) {
      eventBuilder.setNodeSecurityContextUserUuid(uuid);
    }
  }

  private PreparedKProcessContinuation prepareKProcessContinuation(String json) {
    // Runs with the initiator's context. The history builder has no outer definition UUID and uses
    // the incoming node as the previous node.
    ServiceContext serviceContext = getServiceContext(getInitiatorUsername());

    String parentDefinitionUuid = null;
    EPExHistoryEvent.Builder eventBuilder = featureToggleConfiguration.isEPExProcessHistoryEventEmissionEnabled() ?
        initializeEpexHistoryEventBuilder(
            parentDefinitionUuid,
            getRuntimeUuid(),
            null,
            null,
            null,
            getIncoming(),
            false,
            null
        ) : null;

    // The continuation value is unwrapped to its runtime value and must be a map, or an
    // AutoscaledProcessIllegalArgumentRuntimeException is thrown; a missing value or a null map
    // gives an empty dictionary.
    Value continuationValue  = getActorRequestEvalRecord().getValueAtIndex(5);
    ImmutableDictionary continuationActionResultMap = ImmutableDictionary.empty();
    if (continuationValue != null) {
      continuationValue = continuationValue.getRuntimeValue();
      if (continuationValue != null) {
        if(!Type.MAP.equals(continuationValue.getType())) {
          throw new AutoscaledProcessIllegalArgumentRuntimeException("Expected [" + Type.MAP + "] for continuation, but received [" + continuationValue.getType() + "]");
        }
        continuationActionResultMap = (ImmutableDictionary) continuationValue.getValue();
        if (continuationActionResultMap == null) {
          continuationActionResultMap = ImmutableDictionary.empty();
        }
      }
    }

    return new PreparedKProcessContinuation(
        json,
        continuationActionResultMap,
        serviceContext,
        eventBuilder
    );
  }

  private PreparedKProcess prepareKProcess(Long pmid) {
    EPExTracingUtils.setTracingTags(this, PreparedKProcess.class);

    // The service context always belongs to the initiator, while the history security context
    // below uses the user resolved from the first frame.
    ServiceContext serviceContext = getServiceContext(getInitiatorUsername());

    // Unlike applyOutToBindings, this prefix test is case-sensitive; the matching keys select the
    // output subset of the parameters passed below.
    String[] outParamKeys = Arrays.stream(getParams().getKeys())
        .filter(x -> x.startsWith(OUT_PREFIX))
        .toArray(String[]::new);

    EPExHistoryEvent.Builder eventBuilder = featureToggleConfiguration.isEPExProcessHistoryEventEmissionEnabled() ?
        initializeEpexHistoryEventBuilder(
            null,
            getRuntimeUuid(),
            null,
            null,
            null,
            null,
            false,
            null
        ) : null;
    Record[] actorFrameStack = getActorFrameStack();
    // Only a synchronous frame stack gives the K process this request's JSON as its parent
    // continuation; otherwise it gets an empty string.
    String parentContinuation = ActorFrameStack.isSynchronous(actorFrameStack) ? toJson() : "";
    String runAsUsername = getRunAsUsernameForAction();
    setNodeSecurityContextInEventBuilder(eventBuilder, runAsUsername);

    return new PreparedKProcess(
        pmid,
        actorFrameStack.length == 0 ? null : (String) actorFrameStack[0].getAtIndex(0),
        getRuntimeUuid(),
        getParams(),
        serviceContext,
        true,
        true,
        parentContinuation,
        getIncomingParentRuntimeUuid(),
        getIncoming(),
        isAsynchronous(),
        getParams().filterTo(outParamKeys),
        getDepth(),
        getTimeout(),
        getPartition().orElse(null),
        eventBuilder
    );
  }

  /**
   * The pushed frame carries the marker 1 and this request's definition UUID, continueAt, runtime
   * UUID, suffix, domain name and timeout.
   */
  private ActorFrame dataFrame() {
    return new ActorFrame(
        getActorDefinitionUuid(),
        getContinueAt(),
        getRuntimeUuid(),
        null,
        1, // data frame only
        getSuffix(),
        getDomain().getDomainName(),
        getTimeout()
    );
  }

  // Prepare Action Request
  private PreparedActor prepareAction() {
    EPExTracingUtils.setTracingTags(this, PreparedAction.class);

    // Parent runtime and definition UUIDs come from the depth-1 visible frame and are null when
    // there is none.
    Optional<ActorFrame> parent = getParentActorFrame();
    String parentRuntimeUuid = parent.map(ActorFrame::getRuntimeScopeUuid).orElse(null);
    String parentDefinitionUuid = parent.map(ActorFrame::getActorDefinitionUuid).orElse(null);
    String runAsUsername = getRunAsUsernameForAction();

    EPExHistoryEvent.Builder eventBuilder = featureToggleConfiguration.isEPExProcessHistoryEventEmissionEnabled() ?
        initializeEpexHistoryEventBuilder(
            parentDefinitionUuid,
            getRuntimeUuid(),
            parentRuntimeUuid,
            null,
            null,
            null,
            false,
            null
        ) : null;
    setNodeSecurityContextInEventBuilder(eventBuilder, runAsUsername);

    // The locale follows the run-as user: the stored initiator locale when they match, and that
    // user's own settings otherwise.
    return new PreparedAction(
        getActorDefinitionUuid(),
        runAsUsername,
        getLocale(runAsUsername),
        getParams(),
        getAnnotations(),
        getRuntimeUuid(),
        parentRuntimeUuid,
        parentDefinitionUuid,
        getTimeout(),
        getPartition().orElse(null),
        eventBuilder
    );
  }

  private PreparedActor prepareSystemProcess(DeploymentInstance deploymentInstance, DriverAccess driverAccess) {
    EPExTracingUtils.setTracingTags(this, PreparedSystemProcess.class);

    Optional<ActorFrame> parent = getParentActorFrame();
    String parentRuntimeUuid = parent.map(ActorFrame::getRuntimeScopeUuid).orElse(null);
    String parentDefinitionUuid = parent.map(ActorFrame::getActorDefinitionUuid).orElse(null);
    String runAsUsername = getRunAsUsernameForAction();

    // The control signal manager is taken from the application context, not passed in; no history
    // builder is created on this path.
    ControlSignalManager controlSignalManager = ApplicationContextHolder.getBean(ControlSignalManager.class);

    // Receives this evaluable itself and a fresh ActorFrameStack built from the incoming frame
    // records.
    return new PreparedSystemProcess(
        this,
        deploymentInstance,
        driverAccess,
        controlSignalManager,
        getActorDefinitionUuid(),
        runAsUsername,
        getLocale(runAsUsername),
        getParams(),
        getAnnotations(),
        getRuntimeUuid(),
        parentRuntimeUuid,
        parentDefinitionUuid,
        getTimeout(),
        getPartition().orElse(null),
        new ActorFrameStack(getActorFrameStack()),
        getDepth()
    );
  }

  private String getRunAsUsernameForAction() {
    Record[] actorFrameStack = getActorFrameStack();
    // With frames present, the run-as user comes from the definition of the first frame in the
    // array, looked up with this request's suffix. Without frames it is simply the initiator.
    if (actorFrameStack != null && actorFrameStack.length > 0) {
      ActorFrame actorFrame = ActorFrame.of(actorFrameStack[0]);
      String actorDefinitionUuid = actorFrame.getActorDefinitionUuid();
      ActorDefinitionStore actorDefinitionStore = ActorRequestEvaluableUtils.getActorDefinitionStore(actorDefinitionUuid);
      ActorDefinition actorDefinition = ActorRequestEvaluableUtils.retrieveActorDefinition(actorDefinitionStore, actorDefinitionUuid, getSuffix());
      return getRunAsUsername(actorDefinition, actorFrame.getRuntimeScopeUuid(), actorDefinitionStore);
    }
    return getInitiatorUsername();
  }

  private String getRunAsUsername(ActorDefinition actorDefinition, String runtimeUuid, ActorDefinitionStore actorDefinitionStore) {
    String runAsUsername = getInitiatorUsername();

    boolean runAsDesigner = false;
    // Outer definitions always run as the initiator. A nested definition annotated run-as-designer
    // takes the username from its parent definition's designer annotation, and a missing
    // annotation throws IllegalStateException.
    if (!actorDefinition.isOuter()) {
      runAsDesigner = actorDefinition.hasAnnotation(ActorAnnotation.RUN_AS_DESIGNER);
      if (runAsDesigner) {
        // The designer's username comes from the parent actor definition's designer annotation
        ActorDefinition parentActorDefinition = getParentActorDefinition(actorDefinition, actorDefinitionStore);
        runAsUsername = ((String) getAnnotation(parentActorDefinition, ActorAnnotation.DESIGNER, "username").getValue());
      }
    }

    // The role and username are logged only when debug logging is on; the non-sensitive logger
    // records just which role was resolved.
    if (LOG.isDebugEnabled()) {
      String role = runAsDesigner ? OUTER_ACTOR_DESIGNER : OUTER_ACTOR_INITIATOR;
      LOG.debug(ActorRequestEvaluableUtils.getIdentifierForLogMessage(actorDefinition, runtimeUuid) + " Resolved " + role + " [" + runAsUsername + "]");
      ActorRequestEvaluableNonSensitiveLogger.nsDebugActorRequestEvaluable(runAsDesigner
          ? ActorRequestEvaluableDebugType.RESOLVED_DESIGNER
          : ActorRequestEvaluableDebugType.RESOLVED_INITIATOR, this);
    }

    return runAsUsername;
  }

  private Value getAnnotation(ActorDefinition actorDefinition, ActorAnnotation annotation, String key) {
    Optional<Value> annotationValue = actorDefinition.getAnnotationValue(annotation, key);
    // The exception message names the annotation, the key and the definition UUID, so a missing
    // designer username can be traced to its definition.
    return annotationValue.orElseThrow(() -> new IllegalStateException(annotation + " annotation with key '" + key + "' missing for actor definition: " + actorDefinition.getUuid()));
  }

  private ActorDefinition getParentActorDefinition(ActorDefinition actorDefinition, ActorDefinitionStore actorDefinitionStore) {
    String parentUuid = actorDefinition.getParentActorDefinitionUuid();
    // A null or empty parent UUID gives null rather than a lookup, and a lookup uses this
    // request's suffix.
    return !Strings.isNullOrEmpty(parentUuid)
        ? ActorRequestEvaluableUtils.retrieveActorDefinition(actorDefinitionStore, parentUuid, getSuffix())
        : null;
  }

  private Optional<ActorFrame> getParentActorFrame() {
    // Builds a fresh stack from the records on every call; depth 1 is the nearest visible
    // enclosing frame.
    ActorFrameStack stack = new ActorFrameStack(getActorFrameStack());
    return stack.getVisibleActorFrameAtDepth(1);
  }

  @Override
  public Long getEnqueueTimeStamp() {
    // Null when the metadata has no enqueue time; prepareActorScript requires it only for a
    // freshly started outer actor.
    return getActorRequestEvaluableMetadata().getEnqueueTimeStamp().orElse(null);
  }

  /**
   * Checks whether the passed actorDefinition is the outermost actor of a process, i.e. whether it has no parent
   * actor definition. Logs an error when such an actor lacks the process annotation.
   *
   * @param actorDefinition
   *     the actor being evaluated
   * @param parentActorDefinition
   *     the parent of the actor being evaluated
   * @return true if the actor being evaluated is the outer actor in a process
   */
  private boolean isOuterActorDefinition(ActorDefinition actorDefinition, ActorDefinition parentActorDefinition) {
    // A parent definition rules the actor out at once. Without one, a missing process annotation
    // is only logged, and the method still returns true.
    if (parentActorDefinition != null) {
      return false;
    }
    if (!actorDefinition.hasAnnotation(ActorAnnotation.PROCESS)) {
      // The outer actor of a process is expected to carry the process annotation
      LOG.error("First actor of a process with uuid " + actorDefinition.getUuid() + " not denoted with the `process annotation");
      ActorRequestEvaluableNonSensitiveLogger.nsErrorActorRequestEvaluable(ActorRequestEvaluableErrorType.PROCESS_ANNOTATION_MISSING, this, null);
    }
    return true;
  }

  @Override
  public String toString() {
    return toJson();
  }

  @Override
  public String getIdentifierForLogMessage(boolean isOuter) {
    return ActorRequestEvaluableUtils.getIdentifierForLogMessage(getActorDefinitionUuid(), getRuntimeUuid(), isOuter);
  }

  @Override
  public Map<String, String> getTracingSpanContext() {
    // Index 13 holds the span context as a dictionary, converted to a string map for trace
    // propagation.
    return EPExTracingUtils.convertSpanContextDictionaryToMap(
        (ImmutableDictionary) getActorRequestEvalRecord().getAtIndex(13)
    );
  }

  @Override
  public Supplier<ActorRequestEvaluableFactory> getActorRequestEvaluableFactorySupplier() {
    return actorRequestEvaluableFactorySupplier;
  }

  @Override
  public Optional<Long> kProcessId() {
    // Parsed from the runtime UUID by the same ActorFactory call that prepareActorScript uses to
    // detect K process continuations.
    return ActorFactory.fromUuid(getRuntimeUuid()).getKProcessId();
  }

  @Override
  public Long getTimeout() {
    // The timeout is stored as a Double and converted by Cast.toJavaTimestamp; an absent timeout
    // stays null.
    Double kTimestamp = (Double) getActorRequestEvalRecord().getAtIndex(11);
    if (kTimestamp == null) {
      return null;
    }
    return Cast.toJavaTimestamp(kTimestamp);
  }

  /**
   * Two ActorRequestEvaluableImpls are equal when the toJson() strings are equal, which represents the internal fields and state of the object.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != o.getClass()) {
      return false;
    }

    String json = toJson();
    String otherJson = ((ActorRequestEvaluable) o).toJson();
    // Compares the full JSON of both records, so any difference in the stored fields makes the two
    // unequal.
    return Objects.equals(json, otherJson);
  }

  @Override
  public int hashCode() {
    // Hashes the same JSON that equals compares, which keeps the two consistent; the JSON is
    // rebuilt on every call.
    return toJson().hashCode();
  }
}
