/*
 * Turns the outcome of one executed actor into the list of follow-on requests to enqueue, and
 * updates the process bindings along the way. processResult is the entry point. It sends
 * synchronous kProcess results, discarded processes, terminations and errors down their own paths.
 * Otherwise it collects the actor's requests and continuation, records node completion and adjusts
 * the process active count; when that count reaches zero it finalizes the process state and may
 * add a cleanup request. Helpers fetch bindings through PreparedActor.getOrCreateBindings, and the
 * prepared actor's history event builder gathers events that resultMessagingAndHistory emits only
 * when the history feature toggle is on.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.op.TypeCast;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsImpl;
import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationImpl;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.logging.ActorProcessingNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStore;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.EPExProcessInfoRetriever;
import com.torneno.expr.server.environment.epex.services.ScopeStore;
import com.torneno.expr.server.environment.epex.systemprocess.Cleanup;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.security.auth.SecurityContext;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.exceptions.InvalidActivityException;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class ActorResultProcessorImpl implements ActorResultProcessor {

  private static final Logger LOG = Logger.getLogger(ActorResultProcessorImpl.class);
  /**
   * Recorded as the parent definition uuid in ProcessResultInfo when the prepared actor has no
   * parent definition.
   */
  private static final String EMPTY_PARENT_PROCESS_UUID = "";
  /**
   * Zero-length actor frame stack given to the cleanup request that resultCleanup builds.
   */
  private static final com.torneno.core.data.Record[] EMPTY_RECORDS = new com.torneno.core.data.Record[0];

  /**
   * Holds the same ids as UNLISTED_IDS_SET, each rendered with toString(true); both sets are
   * filled once in the static block below.
   */
  public static final ImmutableSet<String> UNLISTED_IDS_STRING_SET;
  public static final ImmutableSet<Id> UNLISTED_IDS_SET;
  static {
    // create hashset of records of interest and add all system variables to be
    // unlisted
    Set<Id> unlistedIds = new HashSet<>();
    unlistedIds.add(StaticScope.BIND_ASYNC);
    unlistedIds.add(StaticScope.CT_LOGGED_IN_USER);
    unlistedIds.add(StaticScope.CT_TZID);
    unlistedIds.add(StaticScope.CT_USER);
    unlistedIds.add(StaticScope.CT_UUID);
    unlistedIds.add(StaticScope.TP_INSTANCE_UUID);
    unlistedIds.add(StaticScope.PP_STATE);
    // Environment binding ids join the seven fixed system ids, so the set grows with whatever
    // EPExBindingsImpl reports.
    unlistedIds.addAll(EPExBindingsImpl.getEnvironmentBindingIds());
    UNLISTED_IDS_SET = ImmutableSet.ofCollection(unlistedIds);
    Set<String> unlistedIdsAsString = new HashSet<>();
    for (Id id : UNLISTED_IDS_SET) {
      // The string set is built from the immutable set, so both always hold the same ids.
      unlistedIdsAsString.add(id.toString(true));
    }
    UNLISTED_IDS_STRING_SET = ImmutableSet.ofCollection(unlistedIdsAsString);
  }
  /**
   * Removes one active element without adding any; used when a process is terminated and when a
   * recurring event is stopped after an error.
   */
  private static final int NO_CONTINUATION_DELTA = -1;

  private final ProcessMetadataStore processMetadataStore;
  private final DriverAccess driverAccess;
  private final DiscardedProcessHandler discardedProcessHandler;

  private final PreparedActorHistoryEventHandler preparedActorHistoryEventHandler;

  private final FeatureToggleConfiguration featureToggleConfiguration;
  /**
   * Passed to the request builder for cleanup requests and to the event configuration that
   * stopRecurringEvent rebuilds.
   */
  private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
  /**
   * Builds continuation requests in getContinuationFlow and overrideSubprocessContinuationFlow.
   */
  private final ActorRequestEvaluableContinuationFactory continuationFactory;

  /**
   * Reads the feature toggle configuration from ConfigurationFactory and delegates; the
   * package-private constructor takes that configuration directly.
   */
  public ActorResultProcessorImpl(
      DriverAccess driverAccess,
      DiscardedProcessHandler discardedProcessHandler,
      ProcessMetadataStore processMetadataStore,
      PreparedActorHistoryEventHandler preparedActorHistoryEventHandler,
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier,
      ActorRequestEvaluableContinuationFactory continuationFactory
  ) {
    this (
        driverAccess,
        discardedProcessHandler,
        processMetadataStore,
        preparedActorHistoryEventHandler,
        ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class),
        actorRequestEvaluableFactorySupplier,
        continuationFactory);
  }

  ActorResultProcessorImpl(
      DriverAccess driverAccess,
      DiscardedProcessHandler discardedProcessHandler,
      ProcessMetadataStore processMetadataStore,
      PreparedActorHistoryEventHandler preparedActorHistoryEventHandler,
      FeatureToggleConfiguration featureToggleConfiguration,
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier,
      ActorRequestEvaluableContinuationFactory continuationFactory
  ) {
    // Every dependency is required, so a null argument fails here with NullPointerException rather
    // than later during processing.
    this.driverAccess = Objects.requireNonNull(driverAccess);
    this.discardedProcessHandler = Objects.requireNonNull(discardedProcessHandler);
    this.processMetadataStore = Objects.requireNonNull(processMetadataStore);
    this.preparedActorHistoryEventHandler = Objects.requireNonNull(preparedActorHistoryEventHandler);
    this.featureToggleConfiguration = Objects.requireNonNull(featureToggleConfiguration);
    this.actorRequestEvaluableFactorySupplier = Objects.requireNonNull(actorRequestEvaluableFactorySupplier);
    this.continuationFactory = Objects.requireNonNull(continuationFactory);
  }

  @Override
  public List<ActorRequestEvaluable> processResult(
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      ActorResult actorResult
  ) {
    // Shared accumulator: helpers such as resultCleanup and handleActorResultError append to this
    // list, and it is what the caller receives.
    List<ActorRequestEvaluable> outgoingFlows = new ArrayList<>();

    // If a kProcess is called from Appian rather than EPEx, don't process its results here (if
    // synchronous)
    if (preparedActor instanceof PreparedKProcess && !actorRequestEvaluable.isAsynchronous()) {
      // A synchronous kProcess is only handled here when it failed; the error path adjusts the
      // active count, emits history and may add a cleanup request.
      if (actorResult.getThrowable().isPresent()) {
        handleActorResultError(actorRequestEvaluable, preparedActor, actorResult, outgoingFlows);
        return outgoingFlows;
      } else {
        // A successful synchronous kProcess yields no follow-on requests from this processor.
        return Collections.emptyList();
      }
    }

    // Bindings may be null when none can be created; the discarded-process handler receives that
    // null as is.
    EPExBindings bindings = preparedActor.getOrCreateBindings(
        actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess).orElse(null);

    // Fetch optional discarded process result from actor result.
    Optional<DiscardedProcessResult> discardedProcessResult = actorResult.getDiscardedProcessResult();

    // Evaluate the bindings only if the actor result is not already marked as discarded.
    DiscardedProcessResult result = (discardedProcessResult.isPresent() && DiscardedProcessResult.isDiscardedState(discardedProcessResult.get()))
          ? discardedProcessResult.get() : discardedProcessHandler.evaluate(preparedActor, bindings);
    // A result already flagged as discarded is trusted without re-evaluating bindings; otherwise
    // the handler decides from the bindings. Only DISCARDED returns early.
    switch (result) {
      case DISCARDED:
        return processResultForDiscardedProcess(actorRequestEvaluable, preparedActor, actorResult);
      case DISCARDED_BY_BULK:
        // The list returned here is dropped; execution falls through to the normal path below, so
        // a bulk-discarded result is both cancelled and processed like any other.
        processResultForDiscardedProcess(actorRequestEvaluable, preparedActor, actorResult);
        // do nothing because this path must perform all same operations
      default: // Not discarded, proceed with user code.
        break;
    }

    // Read once so the terminate, error and cleanup paths all use the same partition.
    Optional<Integer> optionalPartition = actorRequestEvaluable.getPartition();

    // Termination is checked before the throwable, so a terminating result that also carries an
    // error takes this path.
    if (actorResult.isTerminate()) {
      ContinuationAndCleanup continuation =
          prepareTerminateProcess(actorRequestEvaluable, preparedActor, actorResult);
      Optional<ActorRequestEvaluable> continuationFlow = continuation.getContinuation();
      if (continuationFlow.isPresent()) {
        // A continuation with a kProcess id is completed through the execution service and is not
        // added to the returned flows.
        continuationFlow = handleKProcessContinuationFlow(continuationFlow.get());
        // Add if present, handleKProcessContinuation will return empty if this was a sync K-call
        continuationFlow.ifPresent(outgoingFlows::add);
      }
      // On termination cleanup is requested unconditionally, unlike the normal path which waits
      // for cleanupOnInactive.
      resultCleanup(preparedActor, actorResult, actorRequestEvaluable, optionalPartition, outgoingFlows);
      return outgoingFlows;
    }

    if (actorResult.getThrowable().isPresent()) {
      handleActorResultError(actorRequestEvaluable, preparedActor, actorResult, outgoingFlows);
      return outgoingFlows;
    }

    // External flows are returned but never counted: outgoingCount starts from the base count and
    // adds one for an internal continuation and one per internal actor request.
    int outgoingCount = actorResult.baseOutgoingCount();
    Optional<ActorRequestEvaluable> continuationFlow =
        getContinuationFlow(actorRequestEvaluable, actorResult);
    if (continuationFlow.isPresent() && !continuationFlow.get().isExternal()) {
      outgoingCount++;
    }
    for (ActorRequestEvaluable actorRequest : actorResult.getActorRequests()) {
      outgoingFlows.add(actorRequest);
      if (!actorRequest.isExternal()) {
        outgoingCount++;
      }
    }

    // The same builder instance is filled by completeNodeStatus, handleActiveCountDelta and
    // resultMessagingAndHistory, then emitted once.
    Optional<EPExHistoryEvent.Builder> eventBuilder = preparedActor.getHistoryEventBuilder();

    // Called before the continuation is appended, so only the actor's own requests are recorded as
    // traversed flows.
    completeNodeStatus(actorRequestEvaluable, preparedActor, actorResult, eventBuilder, continuationFlow, outgoingFlows);

    // Adjust the active count by the internal outgoing flows, less this node when it has a parent
    int delta = outgoingCount - (preparedActor.getParentDefinitionUuid().isPresent() ? 1 : 0);
    boolean cleanupOnInactive = false;
    // With a zero delta the active count cannot change, so the continuation is kept and no cleanup
    // is triggered.
    if (delta != 0) {
      ContinuationAndCleanup continuationAndCleanup;
      continuationAndCleanup =
          handleActiveCountDelta(
              delta,
              actorRequestEvaluable,
              preparedActor,
              actorResult,
              continuationFlow.orElse(null));
      cleanupOnInactive = continuationAndCleanup.isCleanupOnInactive();
      // The continuation may be replaced here: when the process stops, outerActorStopped can build
      // one for a completed subprocess.
      continuationFlow = continuationAndCleanup.getContinuation();
    }
    // handle the continuation flow now that all active counts have been modified,
    // complete the sub process in K if this was a kProcess
    if (continuationFlow.isPresent()) {
      continuationFlow = handleKProcessContinuationFlow(continuationFlow.get());
      // Add if present, handleKProcessContinuation will return empty if this was a sync K-call
      continuationFlow.ifPresent(outgoingFlows::add);
    }
    // History is emitted after the active count and continuation are settled, so process end
    // events from outerActorStopped are included.
    resultMessagingAndHistory(actorRequestEvaluable, preparedActor, optionalPartition, eventBuilder);
    // Cleanup is only requested when the active count reached zero or the process was otherwise
    // finalized.
    if (cleanupOnInactive) {
      resultCleanup(preparedActor, actorResult, actorRequestEvaluable, optionalPartition, outgoingFlows);
    }
    return outgoingFlows;
  }

  /**
   * Error path in three steps: adjust the active count and record process result info, emit
   * history, then request cleanup if the process became inactive. Appends any cleanup request to
   * the given list.
   */
  protected void handleActorResultError(
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      ActorResult actorResult,
      List<ActorRequestEvaluable> outgoingFlows
  ) {
    ContinuationAndCleanup errorCleanup = handleActorResultThrowable(
        actorResult,
        actorRequestEvaluable,
        preparedActor);
    Optional<EPExHistoryEvent.Builder> optionalEventBuilder =
        preparedActor.getHistoryEventBuilder();
    resultMessagingAndHistory(actorRequestEvaluable, preparedActor, actorRequestEvaluable.getPartition(), optionalEventBuilder);
    // handleActorResultThrowable returns null when no bindings exist, and then no cleanup is
    // requested.
    if (errorCleanup != null && errorCleanup.isCleanupOnInactive()) {
      resultCleanup(preparedActor, actorResult, actorRequestEvaluable, actorRequestEvaluable.getPartition(), outgoingFlows);
    }
  }

  /**
   * Ends a discarded process as cancelled and always returns an empty list, so no follow-on work
   * is enqueued. Without bindings nothing is recorded at all.
   */
  private List<ActorRequestEvaluable> processResultForDiscardedProcess(ActorRequestEvaluable actorRequestEvaluable,
                                                                       PreparedActor preparedActor,
                                                                       ActorResult actorResult) {
    List<ActorRequestEvaluable> emptyOutgoingFlows = new ArrayList<>();
    Optional<EPExBindings> optionalBindings = preparedActor.getOrCreateBindings(
        actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
    if (optionalBindings.isEmpty()) {
      return emptyOutgoingFlows;
    }
    EPExBindings bindings = optionalBindings.get();
    ProcessBindingsAccess processBindings = bindings.getProcessBindingsAccess();
    Optional<EPExHistoryEvent.Builder> eventBuilder = preparedActor.getHistoryEventBuilder();
    if (actorResult.getThrowable().isPresent()) {
      // The node is only marked cancelled if it was still running; otherwise just its end time is
      // stamped before the process is cancelled.
      Integer nodeStatus = bindings.getTaskBindingsAccess().getNodeStatus();
      // Event and bucket timestamps are set before any node or process end times are added.
      eventBuilder.ifPresent(EPExHistoryEvent.Builder::setHistoryEventAndBucketTimestamps);
      if (nodeStatus != null && nodeStatus == ElasticNodeStatus.NS_RUNNING.getCode()) {
        cancelNode(bindings, eventBuilder, actorRequestEvaluable);
        endProcessForCancellation(processBindings, eventBuilder);
      } else {
        eventBuilder.ifPresent(builder -> builder.setNodeEndTime(Instant.now()));
        endProcessForCancellation(processBindings, eventBuilder);
      }
      resultMessagingAndHistory(actorRequestEvaluable, preparedActor, actorRequestEvaluable.getPartition(), eventBuilder);
      return emptyOutgoingFlows;
    }

    // Actions are cancelled whether or not they reached their final statement.
    if (isPreparedAction(actorRequestEvaluable)) {
      cancelNode(bindings, eventBuilder, actorRequestEvaluable);
      endProcessForCancellation(processBindings, eventBuilder);
      resultMessagingAndHistory(actorRequestEvaluable, preparedActor, actorRequestEvaluable.getPartition(), eventBuilder);
      return emptyOutgoingFlows;
    }

    // A script stopped before its final statement leaves its node cancelled rather than completed.
    if (!hasEvaluatedFinalStatement(actorResult)) {
      cancelNode(bindings, eventBuilder, actorRequestEvaluable);
      endProcessForCancellation(processBindings, eventBuilder);
      resultMessagingAndHistory(actorRequestEvaluable, preparedActor, actorRequestEvaluable.getPartition(), eventBuilder);
      return emptyOutgoingFlows;
    }
    // The final statement ran, so the node is completed normally; the list is empty, so no
    // traversed flows are recorded, yet the process is still ended as cancelled.
    completeNodeStatus(actorRequestEvaluable, preparedActor, actorResult,
        eventBuilder, Optional.empty(), emptyOutgoingFlows);
    endProcessForCancellation(processBindings, eventBuilder);
    resultMessagingAndHistory(actorRequestEvaluable, preparedActor, actorRequestEvaluable.getPartition(), eventBuilder);
    return emptyOutgoingFlows;
  }

  private boolean isPreparedAction(ActorRequestEvaluable actorRequestEvaluable) {
    // True only when the request's domain is ACTION.
    return actorRequestEvaluable.getDomain().isDomain(Domain.ACTION);
  }

  private boolean hasEvaluatedFinalStatement(ActorResult actorResult) {
    // An absent flag counts as final, so results that do not report it are treated as having
    // finished.
    return actorResult.isFinalElement().orElse(true);
  }

  /**
   * Stamps one shared timestamp as the process end time in the bindings and on the history event;
   * it adds a PROCESS_CANCELED event but leaves the process state code untouched.
   */
  private void endProcessForCancellation(
      ProcessBindingsAccess processBindings,
      Optional<EPExHistoryEvent.Builder> eventBuilder
  ) {
    Timestamp processEndTimestamp = new Timestamp(System.currentTimeMillis());
    processBindings.setEndTime(processEndTimestamp);
    eventBuilder.ifPresent(builder ->
        builder
            .setProcessEndTime(Instant.ofEpochMilli(processEndTimestamp.getTime()))
            .addEventType(EPExHistoryEventType.PROCESS_CANCELED));
  }

  /**
   * Marks the node NS_CANCELLED in the task bindings and, when a builder exists, records the
   * matching end time, status and NODE_ENDED event.
   */
  private void cancelNode(
      EPExBindings bindings,
      Optional<EPExHistoryEvent.Builder> eventBuilder,
      ActorRequestEvaluable actorRequestEvaluable) {
    Timestamp nodeEndTimestamp = new Timestamp(System.currentTimeMillis());
    bindings.getTaskBindingsAccess().setNodeStatus(ElasticNodeStatus.NS_CANCELLED);
    eventBuilder.ifPresent(builder -> builder
        .setNodeEndTime(Instant.ofEpochMilli(nodeEndTimestamp.getTime()))
        .setNodeStatus(ElasticNodeStatus.NS_CANCELLED)
        .addEventType(EPExHistoryEventType.NODE_ENDED)
        .setNodePropertiesIfMissing(bindings, actorRequestEvaluable));
  }

  /**
   * Requires bindings and throws AutoscaledProcessRuntimeException without them. Because the
   * result is terminating, handleActiveCountDelta always finalizes the process and may yield a
   * continuation; node completion, the COMPLETED state code, the metric and history emission
   * follow.
   */
  private ContinuationAndCleanup prepareTerminateProcess(
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      ActorResult actorResult) {
    Optional<EPExBindings> optionalBindings =
        preparedActor.getOrCreateBindings(
            actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
    if (optionalBindings.isEmpty()) {
      throw new AutoscaledProcessRuntimeException("Cannot Terminate process with no available bindings.");
    }
    ContinuationAndCleanup continuation =
        handleActiveCountDelta(
            NO_CONTINUATION_DELTA, actorRequestEvaluable, preparedActor,  actorResult, null);

    Optional<EPExHistoryEvent.Builder> eventBuilder = preparedActor.getHistoryEventBuilder();
    completeNodeStatus(actorRequestEvaluable, preparedActor, actorResult,
        eventBuilder, Optional.empty(), new ArrayList<>());

    ProcessBindingsAccess processBindingsAccess =
        optionalBindings.get().getProcessBindingsAccess();
    // Written after handleActiveCountDelta, so this state code is the one left in the process
    // bindings.
    processBindingsAccess.setProcessStateCode(ProcessState.COMPLETED.getCode());
    ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordTerminatedProcess();
    resultMessagingAndHistory(actorRequestEvaluable, preparedActor, actorRequestEvaluable.getPartition(), eventBuilder);
    return continuation;
  }

  /**
   * Adds a synchronous "cleanup" process request when the prepared actor supplies non-empty
   * cleanup parameters; absent or empty parameters add nothing.
   */
  private void resultCleanup(
      PreparedActor preparedActor,
      ActorResult actorResult,
      ActorRequestEvaluable actorRequestEvaluable,
      Optional<Integer> optionalPartition,
      List<ActorRequestEvaluable> outgoingFlows
  ) {
    Optional<ImmutableDictionary> optionalCleanup =
        prepareCleanupParametersOnInactive(
            actorRequestEvaluable,
            preparedActor,
            actorResult);
    if (optionalCleanup.isPresent()) {
      ImmutableDictionary cleanupParams = optionalCleanup.get();
      if (cleanupParams.isNotEmpty()) {
        // The request's suffix is stored under the Cleanup.SUFFIX key alongside the actor's own
        // parameters.
        cleanupParams = cleanupParams.set(
            DefaultSession.getDefaultSession(),
            Cleanup.SUFFIX.getOriginalKey(),
            Type.STRING.valueOf(actorRequestEvaluable.getSuffix()));
        // The partition is only required once a cleanup is actually needed; its absence then
        // throws.
        if (optionalPartition.isEmpty()) {
          throw new AutoscaledProcessIllegalStateRuntimeException("partition not supplied where required to request cleanup");
        }
        // The cleanup request points back at the triggering runtime and definition as its incoming
        // link, shares the root runtime and tracing context, and runs under the administrator
        // service context.
        ActorRequestEvaluable cleanupOuterActorProcess =
            new ActorRequestEvaluableBuilder(actorRequestEvaluableFactorySupplier)
                .setAppianVersion()
                .setDomain(Domain.PROCESS)
                .setActorDefinitionUuid("cleanup")
                .setRootRuntimeUuid(actorRequestEvaluable.getRootRuntimeUuid())
                .setIncoming(actorRequestEvaluable.getRuntimeUuid())
                .setIncomingDefinition(actorRequestEvaluable.getActorDefinitionUuid())
                .setPartition(optionalPartition.get())
                .setParams(cleanupParams)
                .setAsynchronous(false)
                .setActorFrameStack(EMPTY_RECORDS)
                .setEnqueueTimeStamp(System.currentTimeMillis())
                .setServiceContext(ServiceLocator.getAdministratorServiceContext())
                .setTracingSpanContext(actorRequestEvaluable.getTracingSpanContext())
                .build();
        outgoingFlows.add(cleanupOuterActorProcess);
      }
    }
  }

  protected void resultMessagingAndHistory(
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      Optional<Integer> optionalPartition,
      Optional<EPExHistoryEvent.Builder> eventBuilder
  ) {
    // With the history toggle off, nothing accumulated on the builder is emitted.
    if (isEPExProcessHistoryEnabled()) {
      eventBuilder.ifPresent(eb -> {
        // Bindings are resolved only when a builder exists; without bindings the events are not
        // emitted.
        Optional<EPExBindings> optionalBindings = preparedActor.getOrCreateBindings(
            actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
        if (optionalBindings.isPresent()) {
          EPExBindings bindings = optionalBindings.get();
          // The process start time is copied only when PP_START_TIME holds a usable number.
          Timestamp startTime = getStartTime(bindings);
          if (startTime != null) {
            eb.setProcessStartTime(startTime.toInstant());
          }
          // A subprocess uuid on the builder means a subprocess was requested; its own requested
          // event is tracked before this actor's events go out.
          if (eb.getSubprocessUuid() != null) {
            trackRequestedHistoryEventForSubprocess(
                eb.getSubprocessDefinitionUuid(), eb.getSubprocessUuid(),
                optionalPartition);
          }
          // A missing partition is passed on as null.
          preparedActorHistoryEventHandler
              .emitHistoryEvents(eb.splitHistoryEvents(), eb.getProcessRuntimeUuid(), optionalPartition.orElse(null), bindings);
        }
      });
    }
  }

  /**
   * Records a PROCESS_REQUESTED event for the subprocess runtime and bumps that runtime's event
   * counter by one. Any exception is logged and swallowed, so history tracking never fails result
   * processing.
   */
  private void trackRequestedHistoryEventForSubprocess(String subprocessDefinitionUuid,
      String subprocessRuntimeUuid, Optional<Integer> optionalPartition) {
    try {
      EPExHistoryEvent subprocessRequestedHistoryEvent = EPExHistoryEvent
          .newBuilder()
          .setHistoryEventAndBucketTimestamps()
          .setOuterActorDefinitionUuid(subprocessDefinitionUuid)
          .setProcessRuntimeUuid(subprocessRuntimeUuid)
          .addEventType(EPExHistoryEventType.PROCESS_REQUESTED)
          .setIsProcessRequested(true)
          .build();
      processMetadataStore.trackProcessMetadata(subprocessRequestedHistoryEvent,
          optionalPartition.orElse(null), subprocessRuntimeUuid, null);
      // Increment the eventCount for the subprocess.
      driverAccess.addAndGet(DataProtocolKey
              .empty()
              .setBase(PropertyVariable.PP_EVENT_COUNT.getId())
              .setScope(subprocessRuntimeUuid)
              .setAtomicCounter(true)
          , 1);
    } catch (Exception e) {
      LOG.error("Could not record requested event for subprocess", e);
    }
  }

  /**
   * Uses existing bindings only and returns when there are none. A top-level actor only gets a
   * node end time; a non-final result without a continuation remembers the incoming node and stays
   * open; otherwise the node is completed and synchronous outgoing flows are recorded as
   * traversed.
   */
  private void completeNodeStatus(
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      ActorResult actorResult,
      Optional<EPExHistoryEvent.Builder> eventBuilder,
      Optional<ActorRequestEvaluable> continuationFlow,
      List<ActorRequestEvaluable> outgoingFlows
  ) {
    EPExBindings bindings = preparedActor.getBindings();
    if (bindings == null) {
      return;
    }
    if (preparedActor.getParentDefinitionUuid().isEmpty()) {
      eventBuilder.ifPresent(eb -> eb.setNodeEndTime(Instant.now()));
      return;
    }
    // Example: isFinalElement reports false and there is no continuation, so the node keeps its
    // status and only the previous node runtime uuid is set.
    if (!actorResult.isFinalElement().orElse(true) && continuationFlow.isEmpty()) {
      bindings.getTaskBindingsAccess().setPreviousNodeRuntimeUuid(actorRequestEvaluable.getIncoming());
      return;
    }
    // Delayed and recurring actors keep their current node status in the bindings, though the
    // history event below still reports NS_COMPLETED.
    if (!delayedOrRecurringActor(preparedActor, actorResult)) {
      bindings.getTaskBindingsAccess().setNodeStatus(ElasticNodeStatus.NS_COMPLETED);
    }
    // Asynchronous flows and flows missing either end uuid are not recorded as traversed.
    for (ActorRequestEvaluable outgoingFlow : outgoingFlows) {
      if (!outgoingFlow.isAsynchronous()) {
        String flowStartUuid = outgoingFlow.getIncomingDefinition();
        String flowEndUuid = outgoingFlow.getActorDefinitionUuid();
        if (flowStartUuid != null && flowEndUuid != null) {
          bindings.getProcessBindingsAccess().insertTraversedFlow(flowStartUuid, flowEndUuid);
        }
      }
    }
    eventBuilder.ifPresent(builder -> builder
        .setNodeStatus(ElasticNodeStatus.NS_COMPLETED)
        .setNodeEndTime(Instant.now())
        .setNodePropertiesIfMissing(bindings, actorRequestEvaluable)
        .addEventType(EPExHistoryEventType.NODE_ENDED));
  }

  /**
   * Scripts count when their definition has the RECURRING annotation. Results holding an event
   * configuration count when no continuation is required or when the configuration's "recurring"
   * entry is true; any other actor gives false.
   */
  private boolean delayedOrRecurringActor(PreparedActor preparedActor, ActorResult actorResult) {
    if (preparedActor instanceof PreparedActorScript) {
      PreparedActorScript preparedActorScript = (PreparedActorScript) preparedActor;
      return preparedActorScript.getActorDefinition() != null && preparedActorScript.getActorDefinition().hasAnnotation(ActorAnnotation.RECURRING);
    }
    if (actorResult instanceof ActorResultEventConfigurationHolder) {
      ActorResultEventConfigurationHolder actorResultEventConfigurationHolder = (ActorResultEventConfigurationHolder) actorResult;
      // Returning here makes the following if act as an else branch: its configuration is only
      // inspected when a continuation is required.
      if (!actorResult.isContinuationRequired()) {
        return true;
      } if (actorResultEventConfigurationHolder.getEventConfiguration().isPresent()) {
        EventConfiguration eventConfiguration = actorResultEventConfigurationHolder.getEventConfiguration().get();
        Value recurring = eventConfiguration.getEventTypeMap().getValue("recurring");
        // A missing or null "recurring" entry means not recurring.
        return !Value.isNull(recurring) && recurring.booleanValue();
      }
    }
    return false;
  }

  /**
   * Scripts supply cleanup parameters only for asynchronous results; actions and system processes
   * supply them whenever bindings exist. Other actors, or missing bindings, give empty.
   */
  private Optional<ImmutableDictionary> prepareCleanupParametersOnInactive(
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      ActorResult actorResult
  ) {
    if (!actorResult.isSynchronous() && preparedActor instanceof PreparedActorScript) {
      PreparedActorScript preparedActorScript = (PreparedActorScript) preparedActor;
      return preparedActorScript.prepareCleanupParameters();
    } else if (preparedActor instanceof PreparedAction) {
      PreparedAction preparedAction = (PreparedAction) preparedActor;
      Optional<EPExBindings> optionalEPExBindings =
          preparedActor.getOrCreateBindings(
              actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
      if (optionalEPExBindings.isPresent()) {
        return preparedAction.prepareCleanupParameters(optionalEPExBindings.get());
      }
    } else if (preparedActor instanceof PreparedSystemProcess) {
      PreparedSystemProcess preparedSystemProcess = (PreparedSystemProcess) preparedActor;
      Optional<EPExBindings> optionalEPExBindings =
          preparedActor.getOrCreateBindings(
              actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
      if (optionalEPExBindings.isPresent()) {
        return preparedSystemProcess.prepareCleanupParameters(optionalEPExBindings.get());
      }
    }

    return Optional.empty();
  }

  /**
   * Applies the delta to the process active count and decides whether the process has stopped.
   * Example: count 3 with delta -1 gives 2 and the continuation is returned unchanged without
   * cleanup; count 1 with delta -1 gives 0, so the process is finalized and cleanup is flagged.
   */
  private ContinuationAndCleanup handleActiveCountDelta(
      int delta,
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      ActorResult actorResult,
      ActorRequestEvaluable continuationFlow
  ) {
    Optional<EPExBindings> optionalBindings =
        preparedActor.getOrCreateBindings(
            actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
    if (optionalBindings.isEmpty()) {
      // Without bindings the count cannot be adjusted, so the continuation passes through and no
      // cleanup is flagged.
      return new ContinuationAndCleanup(Optional.ofNullable(continuationFlow), false);
    }
    EPExBindings bindings = optionalBindings.get();
    int activeCount = bindings.getProcessBindingsAccess().addAndGetActiveCount(delta);

    // A negative count is logged in both loggers and raised as IllegalArgumentException, aborting
    // the result.
    if (activeCount < 0) {
      String message = "activeCount cannot be < 0, but was [" + activeCount + "]";
      LOG.error(message);
      ActorProcessingNonSensitiveLogger.nsErrorActiveCount(activeCount);
      throw new IllegalArgumentException(message);
    } else if (activeCount == 0) {
      setProcessResultInfo(preparedActor, actorResult, bindings);
      Optional<ActorRequestEvaluable> result = Optional.ofNullable(outerActorStopped(
          actorRequestEvaluable, actorResult, bindings, continuationFlow, preparedActor.getHistoryEventBuilder()));
      return new ContinuationAndCleanup(result, true);
    } else if (actorResult.isTerminate()) {
      setProcessResultInfo(preparedActor, actorResult, bindings);
      Optional<ActorRequestEvaluable> result = Optional.ofNullable(outerActorStopped(
          actorRequestEvaluable, actorResult, bindings, continuationFlow, preparedActor.getHistoryEventBuilder()));
      return new ContinuationAndCleanup(result, true);
    }
    // After an error a recurring script is stopped; if that leaves nothing active the process is
    // finalized like a zero count. Any other error case returns no continuation and no cleanup.
    if (actorResult.getThrowable().isPresent()) {
      if (preparedActor instanceof PreparedActorScript) {
        PreparedActorScript preparedActorScript = (PreparedActorScript) preparedActor;
        ActorDefinition actorDefInError = preparedActorScript.getActorDefinition();
        if (actorDefInError != null &&
            actorDefInError.hasAnnotation(ActorAnnotation.RECURRING) &&
            stopRecurringEvent(preparedActorScript, bindings, actorResult.getThrowable().get())) {
          setProcessResultInfo(preparedActor, actorResult, bindings);
          Optional<ActorRequestEvaluable> result = Optional.ofNullable(outerActorStopped(
              actorRequestEvaluable, actorResult, bindings, continuationFlow, preparedActor.getHistoryEventBuilder()));
          return new ContinuationAndCleanup(result, true);
        }
      }
      return new ContinuationAndCleanup(null, false);
    }
    return new ContinuationAndCleanup(Optional.ofNullable(continuationFlow), false);
  }

  /**
   * Stops a recurring event in an error situation. Returns true if nothing else remains active in the process
   * afterwards, false otherwise.
   */
  private boolean stopRecurringEvent(PreparedActorScript preparedActorScript, EPExBindings bindings, Throwable t) {
    // The continuation value carries the message properties map that names the event configuration
    // key.
    Value msgPropertiesValue = preparedActorScript.getContinuationValue();
    if (Value.isNull(msgPropertiesValue)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("null msgProperties for recurring prepared actor script");
      }
      return false;
    }
    // The same continuation value is cast to a map so its entries can be read by key.
    ImmutableDictionary msgProperties = (ImmutableDictionary) Type.MAP.castStorage(preparedActorScript.getContinuationValue(), DefaultSession.getDefaultSession());
    Value eventConfigDataProtocolKeyValue = msgProperties.getValue("eventConfigDataProtocolKey");
    if (Value.isNull(eventConfigDataProtocolKeyValue)) {
      // A recurring script without the configuration key is an inconsistent state and throws.
      throw new AutoscaledProcessIllegalStateRuntimeException("null eventConfigDataProtocolKeyValue for recurring prepared actor script");
    }
    // The key is parsed from its string form and its event configuration record is read through
    // the driver.
    DataProtocolKey eventConfigDataProtocolKey = DataProtocolKey.fromString(eventConfigDataProtocolKeyValue.toString(DefaultSession.getDefaultSession()));
    Value<com.torneno.core.data.Record> valueOfEventConfig = driverAccess.selectValue(Type.EVENT_CONFIGURATION, eventConfigDataProtocolKey);
    if (valueOfEventConfig == null) { // just ignore and do not mark event config inactive to avoid disruption
      if (LOG.isDebugEnabled()) {
        LOG.debug("Recurring event with DataProtocolKey + [" + eventConfigDataProtocolKey + "], has null valueOfEventConfig. Cannot mark it as inactive");
      }
      return false;
    }
    EventConfiguration eventFromDriver = new EventConfigurationImpl(actorRequestEvaluableFactorySupplier, continuationFactory, valueOfEventConfig);
    // The configuration is marked inactive and written back into the bindings under the key's base
    // id.
    eventFromDriver.setEventActive(false);
    bindings.updateValue(new Id(eventConfigDataProtocolKey.getBase()), eventFromDriver.getAsValue(), false);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Recurring event with runtimeUUID + [" + preparedActorScript.getRuntimeUuid() + "], is stopped due to error:", t);
    }
    // check if nothing else was active
    return bindings.getProcessBindingsAccess().addAndGetActiveCount(NO_CONTINUATION_DELTA) == 0;
  }

  /**
   * Returns null when no bindings exist. Process result info is recorded before the count changes,
   * and the delta comes from the prepared actor's error rule.
   */
  protected ContinuationAndCleanup handleActorResultThrowable(
      ActorResult actorResult,
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor
  ) {
    Optional<EPExBindings> optionalBindings =
        preparedActor.getOrCreateBindings(
            actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess);
    if (optionalBindings.isEmpty()) {
      return null;
    }
    EPExBindings bindings = optionalBindings.get();
    setProcessResultInfo(preparedActor, actorResult, bindings);
    int delta = preparedActor.completionActiveCountDeltaOnError();
    return handleActiveCountDelta(
        delta, actorRequestEvaluable, preparedActor, actorResult, null);
  }

  /**
   * Builds the ProcessResultInfo from process bindings with fallbacks: a missing start time
   * becomes now, a missing enqueue time becomes the start time, and the event bin count is at
   * least 1.
   */
  private void setProcessResultInfo(PreparedActor preparedActor, ActorResult actorResult, EPExBindings bindings) {
    ProcessBindingsAccess processBindingsAccess = bindings.getProcessBindingsAccess();
    Timestamp enqueueTime = processBindingsAccess.getProcessEnqueueTime();
    Timestamp startTime = getStartTime(bindings);
    if (startTime == null) {
      startTime = new Timestamp(System.currentTimeMillis());
    }
    if (enqueueTime == null) {
      enqueueTime = startTime;
    }
    // Example: a stored bin count of 0 is reported as 1.
    int eventBinCount = Math.max(processBindingsAccess.getEventBinCount(), 1);// start with 1 as min
    actorResult.setProcessResultInfo(
        new ProcessResultInfo(
            enqueueTime,
            startTime,
            preparedActor.getParentDefinitionUuid().orElse(EMPTY_PARENT_PROCESS_UUID),
            processBindingsAccess.getEventCount(),
            eventBinCount));
  }

  /**
   * A continuation carrying a kProcess id is completed synchronously through the execution service
   * and empty is returned, so it is not enqueued; other continuations are returned unchanged. The
   * service's checked exceptions are rethrown as RuntimeException.
   */
  private Optional<ActorRequestEvaluable> handleKProcessContinuationFlow(
      ActorRequestEvaluable continuationFlow) {
    Optional<Long> kProcessId = continuationFlow.kProcessId();
    if (kProcessId.isPresent()) {
      try {
        resumeSynchronousProcessInKFromEPEx(continuationFlow, kProcessId.get());
      } catch (InvalidActivityException
               | InvalidProcessException
               | PrivilegeException e) {
        throw new RuntimeException(e);
      }
      return Optional.empty();
    }
    return Optional.of(continuationFlow);
  }

  private void resumeSynchronousProcessInKFromEPEx(
      ActorRequestEvaluable actorRequestEvaluable,
      Long kProcessId
      )
      throws InvalidActivityException,
      InvalidProcessException,
      PrivilegeException {
    // The continuation value is handed over as the subprocess output map and getContinueAt gives
    // the activity id at which the kProcess resumes.
    Value subprocessOutputMap = actorRequestEvaluable.getContinuationValue();
    long activityId = actorRequestEvaluable.getContinueAt();
    // The service is looked up by name under the administrator service context on every call.
    ExtendedProcessExecutionService extendedProcessExecutionService =
        (ExtendedProcessExecutionService)
            ServiceLocator.getService(
                ServiceLocator.getAdministratorServiceContext(), "extended-process-execution-service");

    extendedProcessExecutionService.completeEPExSubProcess(kProcessId, activityId, subprocessOutputMap);
  }

  DeploymentInstance getDeploymentInstance(ActorRequestEvaluable actorRequestEvaluable) {
    // Resolved from the current deployment on each call, keyed by the request's actor definition
    // uuid.
    return DeploymentProvider.get().getDeployment().ofActor(actorRequestEvaluable.getActorDefinitionUuid());
  }

  Optional<ActorRequestEvaluable> getContinuationFlow(ActorRequestEvaluable actorRequestEvaluable, ActorResult actorResult) {
    // A continuation is built only when one is required and the result has a value; otherwise
    // empty.
    if (actorResult.isContinuationRequired()) {
      // Flags the continuation as asynchronous only for a kProcess subprocess result that is not
      // synchronous.
      boolean isAsyncK = actorResult.isKSubprocess() && !actorResult.isSynchronous();
      Optional<Value> optionalValue = actorResult.getValue();
      if (optionalValue.isPresent()) {
        ScopeStore scopeStore = getDeploymentInstance(actorRequestEvaluable).getScopeStore();
        return continuationFactory.createContinuationActorRequest(actorRequestEvaluable, optionalValue.get(), isAsyncK, false, driverAccess, scopeStore);
      }
    }

    return Optional.empty();
  }

  /**
   * Finalizes a stopped process: sets the end time, derives the final state, adds process end
   * history events and indexes process properties. Only a completed process may get a continuation
   * built for its caller; otherwise the given continuation, possibly null, is returned.
   */
  ActorRequestEvaluable outerActorStopped(ActorRequestEvaluable actorRequestEvaluable,
                                          ActorResult actorResult,
                                          EPExBindings bindings,
                                          ActorRequestEvaluable continuationFlow,
                                          Optional<EPExHistoryEvent.Builder> eventBuilder
  ) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Process stopped: UUID ["
              + bindings.get(StaticScope.PP_INSTANCE_UUID)
              + "] Name ["
              + bindings.get(StaticScope.PP_NAME)
              + "]");
    }

    ProcessBindingsAccess processBindingsAccess = bindings.getProcessBindingsAccess();

    long now = System.currentTimeMillis();
    processBindingsAccess.setEndTime(new Timestamp(now));

    int finalStatementIndex = bindings.getFinalStatementIndex();

    ProcessState state;
    boolean isCancelled = processBindingsAccess.getProcessStateCode() == ProcessState.CANCELLED.getCode();
    // A cancelled process keeps its state and PP_STATE is not rewritten.
    if (isCancelled) {
      state = ProcessState.CANCELLED;
    } else {
      boolean hasErrors = processBindingsAccess.getErrorCount() > 0;
      // Example: an error count of 2 without termination gives STOPPED; the same count on a
      // terminating result gives COMPLETED.
      state = (hasErrors && !actorResult.isTerminate()) ? ProcessState.STOPPED : ProcessState.COMPLETED;
      // PP_STATE is written at the final statement index.
      bindings.setValue(StaticScope.PP_STATE, Type.INTEGER.valueOf(state.getCode()), finalStatementIndex);
    }

    if(state.equals(ProcessState.STOPPED)) {
      ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordStoppedProcess();
    }

    eventBuilder.ifPresent(builder -> {
      if(state.equals(ProcessState.COMPLETED)) {
        builder
            .setHasProcessCompleted(true)
            .addEventType(EPExHistoryEventType.PROCESS_COMPLETED_SUCCESSFULLY);
      }
      // Every stopped process gets PROCESS_ENDED and an end time; only COMPLETED adds the success
      // event.
      builder
          .setProcessEndTime(processBindingsAccess.getEndTime().toInstant())
          .addEventType(EPExHistoryEventType.PROCESS_ENDED);
    });

    bindings.getProcessBindingsAccess().indexProcessProperties();

    if (state.equals(ProcessState.COMPLETED)) {
      // if there is no continuation but one is possible, build one to call back to Appian
      continuationFlow =
          overrideSubprocessContinuationFlow(actorRequestEvaluable, bindings, continuationFlow);
    }

    return continuationFlow;
  }

  /**
   * PP_START_TIME is stored as a Double; a missing value, null storage or NaN gives null, so
   * callers must handle an unknown start time.
   */
  Timestamp getStartTime(EPExBindings bindings) {
    Value startTimeValue = bindings.get(StaticScope.PP_START_TIME);
    if (startTimeValue != null) {
      Double storageValue = (Double) startTimeValue.getValue();
      return (storageValue != null && !storageValue.isNaN())
          ? DateTimeUtils.toJavaUnroundedTimestamp(storageValue)
          : null;
    }
    return null;
  }

  // if a continuation already exists, just return it as is
  ActorRequestEvaluable overrideSubprocessContinuationFlow(ActorRequestEvaluable actorRequestEvaluable,
                                                           EPExBindings bindings,
                                                           ActorRequestEvaluable continuationFlow) {

    if (continuationFlow != null) {
      return continuationFlow;
    }

    // Without an existing continuation one is built only if the request allows it, carrying the
    // subprocess result and marked asynchronous; if the factory yields none, null is returned.
    if (actorRequestEvaluable.isContinuationPossible()) {
      Value<ImmutableDictionary> subprocessResult = buildSubprocessResult(bindings);
      ScopeStore scopeStore = getDeploymentInstance(actorRequestEvaluable).getScopeStore();
      Optional<ActorRequestEvaluable> optionalContinuation = continuationFactory.createContinuationActorRequest(actorRequestEvaluable, subprocessResult, true, false, driverAccess, scopeStore);
      if (optionalContinuation.isPresent()) {
        return optionalContinuation.get();
      }
    }

    return null;
  }

  /**
   * Builds the result map sent back to the caller of a subprocess. Authorization is checked as the
   * process initiator: without view permission the ppOut variables are left out, and process info
   * is retrieved when bindAsync is explicitly false or view is denied.
   */
  Value<ImmutableDictionary> buildSubprocessResult(EPExBindings bindings) {

    // Check access to view the process model as the process initiator.
    Value<com.torneno.core.data.Record> processInfo = null;
    ServiceContext initiatorSc = ServiceContextFactory.getServiceContext(bindings.getProcessBindingsAccess().getProcessInitiator());
    ProcessAuthorizer processAuthorizer = new ProcessAuthorizer();

    // Stays true when the outer actor definition uuid is null, because no authorization check is
    // made then.
    boolean canViewProcessInfo = true;

    try {
      // this throws an exception if the initiator does not have view permission
      if (bindings.getOuterActorDefinitionUuid() != null) {
        processAuthorizer.verifyAuthorizationGivenProcessModelUuid((SecurityContext) initiatorSc, ProcessAction.VIEW, bindings.getOuterActorDefinitionUuid().toString());
      }
    } catch (AutoscaledProcessAuthorizationException e) {
      canViewProcessInfo = false;
    }

    Optional<Boolean> bindAsync = bindAsync(bindings);
    // If the bindAsync attribute is not specified, the sub-process is treated as asynchronous.
    if ((bindAsync.isPresent() && Boolean.TRUE.equals(!bindAsync.get())) || !canViewProcessInfo) {
      // Retrieve the process information using the actor definition in the EPEx cache for this outer actor Uuid
      DeploymentInstance deploymentInstance = DeploymentProvider
          .get()
          .getDeployment()
          .ofActor(bindings.getOuterActorDefinitionUuid().toString());
      ActorDefinitionStore actorDefinitionStore = deploymentInstance.getActorDefinitionStore();
      EPExProcessInfoRetriever processInfoRetriever = new EPExProcessInfoRetriever(
          initiatorSc,
          ServiceLocator.getTypeService(initiatorSc),
          bindings,
          actorDefinitionStore.getActorDefinition(bindings.getOuterActorDefinitionUuid().toString())
      );
      // The process model id comes from the PM_ID binding as a long and is passed with the outer
      // definition and runtime uuids.
      processInfo = processInfoRetriever
          .retrieveAsRecord(
          bindings.get(StaticScope.PM_ID.toString()).longValue(),
          bindings.getOuterActorDefinitionUuid().toString(),
          bindings.getOuterActorRuntimeUuid().toString(),
          canViewProcessInfo);
    }

    // We don't expose the ppOut types if the current user doesn't have View permission.
    // since the ppOut types could contain UUID's of types that will not be resolved.
    if (!canViewProcessInfo) {
      return buildSubprocessResult(bindings, null, null, processInfo);
    }
    // Both ppOut arrays may be null; the four-argument overload then adds only process info.
    Id[] ppOut = ppOut(bindings);
    Type[] ppOutType = ppOutType(bindings);
    return buildSubprocessResult(bindings, ppOut, ppOutType, processInfo);
  }

  private static Optional<Boolean> bindAsync(EPExBindings bindings) {
    // Empty when the binding is missing or null.
    Value bindAsync = bindings.getLocal(StaticScope.BIND_ASYNC, false);
    return (bindAsync != null && !bindAsync.isNull()) ? Optional.of(bindAsync.booleanValue()) :  Optional.empty();
  }

  private static Id[] ppOut(EPExBindings bindings) {
    Value ppOutValue = bindings.getLocal(StaticScope.PP_OUT, false);
    // Only a LIST_OF_ID_REFERENCE value is used; any other type yields null, meaning no output
    // variables.
    return (ppOutValue != null && !ppOutValue.isNull() && Type.LIST_OF_ID_REFERENCE.equals(ppOutValue.getType())) ? (Id[]) ppOutValue.getValue() : null;
  }

  private static Type[] ppOutType(EPExBindings bindings) {
    Value ppOutTypeValue = bindings.getLocal(StaticScope.PP_OUT_TYPE, false);
    // Only a LIST_OF_TYPE value is used; any other type yields null, and outputs are then returned
    // uncast.
    return (ppOutTypeValue != null && !ppOutTypeValue.isNull() && Type.LIST_OF_TYPE.equals(ppOutTypeValue.getType())) ? (Type[]) ppOutTypeValue.getValue() : null;
  }

  /**
   * Map key under which process info is appended after the output variables.
   */
  private static final String PROCESS_INFO_RETURN_KEY = "ProcessInfo";
  Value<ImmutableDictionary> buildSubprocessResult(
      EPExBindings bindings,
      Id[] out,
      Type[] ppOutType,
      Value<com.torneno.core.data.Record> processInfo) {
    // Example: two output ids plus process info give arrays of length 3, with ProcessInfo at index
    // 2.
    int length = (out != null) ? out.length : 0;
    int allocateLength = length;

    // If we have processInfo, add it at the end of the process output.
    if (processInfo != null) {
      allocateLength++;
    }
    Value[] values = new Value[allocateLength];
    String[] keys = new String[allocateLength];

    Session session = DefaultSession.getDefaultSession();
    for (int i = 0; i < length; i++) {
      String key = out[i].getOriginalKey();
      Id idCheck = new Id(key);
      // A key in the default domain is looked up as a PV binding, while the map keeps the original
      // key.
      Id id = idCheck.isDefaultDomain() ? new Id(Domain.PV, key) : idCheck;
      keys[i] = key;
      Value uncastValue = bindings.getLocal(id, false);
      // Values are cast only when the type array matches the output count one to one; otherwise
      // the raw value, possibly null, is stored.
      if (uncastValue != null && ppOutType != null && ppOutType.length == length) {
        Type castTo = ppOutType[i];
        values[i] = castTo.valueOf(
            TypeCast.cast(
                castTo, uncastValue.getType(), uncastValue.getValue(), session));
      } else {
        values[i] = uncastValue;
      }
    }
    if (processInfo != null) {
      // Add ProcessInfo at the end of the list
      keys[length] = PROCESS_INFO_RETURN_KEY;
      values[length] = processInfo;
    }

    return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
  }

  private boolean isEPExProcessHistoryEnabled() {
    // Controls whether resultMessagingAndHistory emits any history events.
    return featureToggleConfiguration.isEPExProcessHistoryEventEmissionEnabled();
  }
}
