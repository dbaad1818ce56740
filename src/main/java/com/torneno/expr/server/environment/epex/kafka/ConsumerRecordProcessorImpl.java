/*
 * Runs one pending actor request end to end. It resolves the request's driver access and prepares
 * the actor. An expired timeout then becomes a failed result; otherwise pre-predicates, internal
 * pre-predicates and the discarded-process check run before the prepared actor goes to the actor
 * processor and post-predicates are checked. Whatever result comes out is passed to a result
 * processor, whose outgoing flows go back to the in-memory flow handler, and completion metrics
 * are recorded. The Spring security context is switched to the request's users during this and
 * restored afterwards, and the discarded-process handler built at construction is shared by the
 * evaluation step and by every result processor created.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exceptions.ActorPreparationException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeoutException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestTimeout;
import com.torneno.expr.server.environment.epex.exec.ActorResult;
import com.torneno.expr.server.environment.epex.exec.DiscardedProcessHandler;
import com.torneno.expr.server.environment.epex.exec.DiscardedProcessResult;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandler;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.PreparedActorFailureType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.PreparedActorPredicateType;
import com.torneno.expr.server.environment.epex.metrics.ActorMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.NodeActorMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetric;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorProcessor;
import com.torneno.expr.server.environment.epex.services.ActorResultProcessorFactory;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.PostPredicate;
import com.torneno.expr.server.environment.epex.services.PrePredicate;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingContext;
import com.torneno.tracing.TracingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

public final class ConsumerRecordProcessorImpl implements ConsumerRecordProcessor {
  private static final Logger LOG = Logger.getLogger(ConsumerRecordProcessorImpl.class);
  private static final String PREPARED_ACTOR = "Prepared actor ";
  private static final String FAILED_POST_PREDICATES = " failed post-predicates";
  private static final String FAILED_PRE_PREDICATES = " failed pre-predicates";
  private static final String FAILED_INTERNAL_PRE_PREDICATES = " failed internal pre-predicates";

  private final ActorProcessor actorProcessor;
  private final ActorDbMarker actorDbMarker;
  private final InMemoryActorRequestFlowHandler actorFlowHandler;
  private final ActorResultProcessorFactory actorResultProcessorFactory;
  private final PreparedActorExceptionHandler preparedActorExceptionHandler;
  private final DiscardedProcessHandler discardedProcessHandler;
  private final TransactionalMetricManager transactionalMetricManager;

  /**
   * Reused across calls: processRecord clears it and refills it with the pending request's own
   * internal pre-predicates just before processRequest reads it, so the contents read belong to
   * the record being handled.
   */
  private final Collection<InternalPrePredicate> prePredicatesInternal = new ArrayList<>();

  /**
   * Static factory that only forwards to the private constructor; the flow handler arrives as
   * driverAccessHandler and is stored as actorFlowHandler.
   */
  public static ConsumerRecordProcessorImpl create(
      ActorProcessor actorProcessor,
      InMemoryActorRequestFlowHandler driverAccessHandler,
      ActorDbMarker actorDbMarker,
      ActorResultProcessorFactory actorResultProcessorFactory,
      PreparedActorExceptionHandler preparedActorExceptionHandler,
      ControlSignalManager controlSignalManager,
      TransactionalMetricManager transactionalMetricManager) {
    return new ConsumerRecordProcessorImpl(
        actorProcessor,
        driverAccessHandler,
        actorDbMarker,
        actorResultProcessorFactory,
        preparedActorExceptionHandler,
        controlSignalManager,
        transactionalMetricManager);
  }

  private ConsumerRecordProcessorImpl(
      ActorProcessor actorProcessor,
      InMemoryActorRequestFlowHandler actorFlowHandler,
      ActorDbMarker actorDbMarker,
      ActorResultProcessorFactory actorResultProcessorFactory,
      PreparedActorExceptionHandler preparedActorExceptionHandler,
      ControlSignalManager controlSignalManager,
      TransactionalMetricManager transactionalMetricManager) {
    // Each stored dependency is null-checked so a missing one fails with NullPointerException at
    // construction rather than while a record is processed; controlSignalManager is not checked
    // here and goes straight into the discarded-process handler.
    this.actorProcessor = Objects.requireNonNull(actorProcessor);
    this.actorFlowHandler = Objects.requireNonNull(actorFlowHandler);
    this.actorDbMarker = Objects.requireNonNull(actorDbMarker);
    this.actorResultProcessorFactory = Objects.requireNonNull(actorResultProcessorFactory);
    this.preparedActorExceptionHandler = Objects.requireNonNull(preparedActorExceptionHandler);
    this.transactionalMetricManager = Objects.requireNonNull(transactionalMetricManager);
    // The discarded-process handler is built here, not injected, and is given the feature toggle
    // configuration fetched at construction; the same instance serves processRequest and every
    // result processor that processResult creates.
    this.discardedProcessHandler =
        new DiscardedProcessHandlerImpl(
            controlSignalManager,
            ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class),
            new ControlSignalBulkPatternResolver(
                new UserUuidTransformationHelper(), new ProcessAuthorizer()));
  }

  /**
   * Processes provided {@link PendingActorRequest} by calling underlying {@link ActorProcessor} and
   * {@link ActorResultProcessor}.
   *
   * @param pendingActorRequest {@link PendingActorRequest}
   * @param prePredicates {@link PrePredicate}s
   * @param postPredicates {@link PostPredicate}s
   */
  @Override
  public void processRecord(
      final PendingActorRequest pendingActorRequest,
      final Collection<PrePredicate> prePredicates,
      final Collection<PostPredicate> postPredicates) {
    ActorRequestEvaluable actorRequestEvaluable = pendingActorRequest.getActorRequestEvaluable();

    // Both recorders are closed when processing ends, whether it returns normally, swallows a
    // preparation failure, or lets an Error escape from processRequest or processResult.
    try (
        NodeActorMetricRecorder nodeMetrics = NodeActorMetricRecorder.ofActor(
            actorRequestEvaluable, pendingActorRequest);
        ActorMetricRecorder actorMetrics = ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR
            .recordActorProcessing(pendingActorRequest)) {

      DriverAccess driverAccess = getDriverAccess(pendingActorRequest);
      // The caller's context is captured before any switch so the finally block, and the early
      // returns in processRequest, can put it back.
      SecurityContext origSpringSecCtx = getSecurityContext();

      try {
        // prepareActor runs as the request's initiator; the context is switched again below once
        // the prepared actor's own username is known.
        setSecurityContextLazy(actorRequestEvaluable.getInitiatorUsername());

        // Prepare actor with Execution flow data required to run the actor
        PreparedActor preparedActor = actorRequestEvaluable.prepareActor(driverAccess);

        EPExTracingUtils.setTracingTags(preparedActor);

        setSecurityContextLazy(preparedActor.getUsername());

        // Process actor request with or without Actor request timeout
        Long timeout = actorRequestEvaluable.getTimeout();
        ActorResult actorResult;
        // An expired timeout skips the pre-predicates, the internal pre-predicates, the
        // discarded-process check and the actor processor; only post-predicates are tested,
        // against a synthetic timeout result.
        if (ActorRequestTimeout.isTimedOut(timeout)) {
          actorResult = timeOutActorRequest(actorRequestEvaluable, preparedActor, postPredicates);
        } else {
          // Cleared first so internal pre-predicates from an earlier record are not applied to
          // this one.
          prePredicatesInternal.clear();
          prePredicatesInternal.addAll(pendingActorRequest.getPrePredicates());
          actorResult =
              processRequest(
                  actorRequestEvaluable,
                  preparedActor,
                  prePredicates,
                  prePredicatesInternal,
                  postPredicates,
                  nodeMetrics,
                  driverAccess,
                  origSpringSecCtx);
        }

        // Recorded before processResult so node metrics reflect the actor's outcome even if result
        // processing then throws an Error.
        nodeMetrics.recordActorResult(actorResult);

        // Process the execution results and queue the outgoing flows
        processResult(actorRequestEvaluable, preparedActor, actorResult, driverAccess);

        // Queue metrics and completion metrics are reached only when processResult returns, which
        // it does for every failure except an Error.
        actorMetrics.recordActorResult(actorResult);
        recordProcessCompleted(actorResult);

      } catch (ActorPreparationException e) {
        // Preparation failures are logged, traced and counted but not rethrown, so the record is
        // dropped without a result being processed or any outgoing flow queued.
        String message = "Could not prepare actor ";
        EPExTracingUtils.logAndAddToTrace(LOG, message + "with uuid [" + actorRequestEvaluable.getActorDefinitionUuid() + "]", e);
        ActorRequestEvaluableNonSensitiveLogger.nsErrorActorRequestEvaluablePrepareActorFailed(pendingActorRequest, e);
        ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR
            .recordActorPreparationFailure();
      } finally {
        // Restores the caller's context on every exit path, including Errors thrown after the
        // actor ran.
        setSecurityContext(origSpringSecCtx);
      }
    }
  }

  /**
   * Builds a failed result that carries an AutoscaledProcessTimeoutException and the request
   * itself as its evaluable, then logs and counts it. A post-predicate failure is counted as a
   * processing failure, otherwise it is an actor error of type ACTOR_TIMEOUT. The result is
   * returned in both cases, so processResult still handles the timed-out request.
   */
  private ActorResult timeOutActorRequest(
      final ActorRequestEvaluable actorRequestEvaluable,
      final PreparedActor preparedActor,
      final Collection<PostPredicate> postPredicates) {
    AutoscaledProcessTimeoutException timeoutException =
        new AutoscaledProcessTimeoutException(actorRequestEvaluable.getActorDefinitionUuid());
    ActorResult actorResult =
        ActorResult.of(timeoutException, new ActorRequestEvaluable[] {actorRequestEvaluable});
    if (!testPredicates(postPredicates, preparedActor, actorResult)) {
      LOG.error(PREPARED_ACTOR + preparedActor + FAILED_POST_PREDICATES);
      PreparedActorNonSensitiveLogger.nsErrorPreparedActorPredicateFailed(PreparedActorPredicateType.POST, preparedActor);
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR
          .recordActorProcessingFailure();
    } else {
      String timedOut = " timed out";
      LOG.error(PREPARED_ACTOR + preparedActor.getActorDefinitionUuid() + timedOut);
      PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.ACTOR_TIMEOUT,
          preparedActor, null);
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorError();
    }
    return actorResult;
  }

  /**
   * Guards, then runs the actor. Each guard that stops the request restores the original security
   * context first, so processResult then runs under the caller's context instead of the actor
   * user's. Pre-predicate and internal pre-predicate failures give ActorResult.invalid(); a
   * discard decision gives a discarded result carrying the handler's verdict.
   */
  private ActorResult processRequest(
      final ActorRequestEvaluable actorRequestEvaluable,
      final PreparedActor preparedActor,
      final Collection<PrePredicate> prePredicates,
      final Collection<InternalPrePredicate> prePredicatesInternal,
      final Collection<PostPredicate> postPredicates,
      final NodeActorMetricRecorder nodeActorMetricRecorder,
      final DriverAccess driverAccess,
      final SecurityContext origSpringSecCtx) {

    if (!testPredicates(prePredicates, preparedActor)) {
      setSecurityContext(origSpringSecCtx);
      recordPrePredicateFailure(preparedActor);
      return ActorResult.invalid();
    }

    if (!testPredicates(prePredicatesInternal, actorRequestEvaluable, preparedActor, driverAccess)) {
      setSecurityContext(origSpringSecCtx);
      recordInternalPrePredicateFailure(preparedActor);
      return ActorResult.invalid();
    }

    // Bindings are null when getOrCreateBindings returns an empty Optional; the discarded-process
    // handler receives that null as is.
    final EPExBindings bindings = (EPExBindings) preparedActor.getOrCreateBindings(actorRequestEvaluable, getDeploymentInstance(actorRequestEvaluable), driverAccess).orElse(null);
    final DiscardedProcessResult discardedProcessResult = discardedProcessHandler.evaluate(preparedActor, bindings);
    // Only CONTINUED lets the actor run; any other verdict returns a discarded result without
    // calling the actor processor.
    if (discardedProcessResult != DiscardedProcessResult.CONTINUED) {
      setSecurityContext(origSpringSecCtx);
      return ActorResult.discarded(discardedProcessResult);
    }

    try (final CloseableSpan span = TracingHelper.createDebugCloseableSpanIfParent("processActorRequest", TracingContext.AUTOSCALE.getConfigName())) {
      EPExTracingUtils.setTracingTags(preparedActor);
      ActorResult actorResult;
      // The processing recorder is closed before post-predicates run, so their time is not counted
      // as actor processing.
      try(AutoCloseable recorder = nodeActorMetricRecorder.recordProcessing(preparedActor)) {
        Map.Entry<PreparedActor, ActorResult> result = actorProcessor.process(preparedActor);
        // A null entry from the actor processor is treated as an invalid result, not as a thrown
        // failure.
        actorResult = result != null ? result.getValue() : ActorResult.invalid();
      }

      // Post-predicates see the real result; if any of them fails, the caller gets an invalid
      // result instead.
      if (testPredicates(postPredicates, preparedActor, actorResult)) {
        return actorResult;
      }
      recordPostPredicateFailure(preparedActor);
      return ActorResult.invalid();
    } catch (Error e) {
      // An Error is rethrown only when post-predicates accept it; when they reject it the Error
      // becomes an invalid result and is counted as an actor error.
      if (!testPredicates(postPredicates, preparedActor, ActorResult.of(e, new ActorRequestEvaluable[0]))) {
        recordPostPredicateFailureOnError(preparedActor);
        return ActorResult.invalid();
      }
      throw e;
    } catch (Throwable t) {
      // Other throwables do not escape. If post-predicates reject the failure, the failed result
      // is returned without calling the exception handler; otherwise the handler processes it
      // first.
      if (!testPredicates(postPredicates, preparedActor, ActorResult.of(t, new ActorRequestEvaluable[0]))) {
        recordPostPredicateFailure(preparedActor);
        return ActorResult.of(t, new ActorRequestEvaluable[0]);
      }

      boolean shouldEmitHistoryEvent = false; // an exception occurred, so don't emit the node history event
      preparedActorExceptionHandler.processException(preparedActor, t, actorRequestEvaluable, driverAccess, shouldEmitHistoryEvent);
      recordPreparedActorFailure(preparedActor, t);
      ActorResult result = ActorResult.of(t, new ActorRequestEvaluable[0]);
      return result;
    }
  }

  private static void recordPrePredicateFailure(PreparedActor preparedActor) {
    LOG.error(PREPARED_ACTOR + preparedActor.getActorDefinitionUuid() + FAILED_PRE_PREDICATES);
    PreparedActorNonSensitiveLogger.nsErrorPreparedActorPredicateFailed(PreparedActorPredicateType.PRE, preparedActor);
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorProcessingFailure();
  }

  /**
   * Internal pre-predicate failures are counted as idempotence failures, unlike regular
   * pre-predicate failures, which count as processing failures.
   */
  private static void recordInternalPrePredicateFailure(PreparedActor preparedActor) {
    LOG.error(PREPARED_ACTOR + preparedActor.getActorDefinitionUuid() + FAILED_INTERNAL_PRE_PREDICATES);
    PreparedActorNonSensitiveLogger.nsErrorPreparedActorPredicateFailed(PreparedActorPredicateType.PRE_INTERNAL, preparedActor);
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordIdempotenceFailure();
  }

  private static void recordPostPredicateFailure(PreparedActor preparedActor) {
    LOG.error(PREPARED_ACTOR + preparedActor + FAILED_POST_PREDICATES);
    PreparedActorNonSensitiveLogger.nsErrorPreparedActorPredicateFailed(PreparedActorPredicateType.POST, preparedActor);
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorProcessingFailure();
  }

  private static void recordPostPredicateFailureOnError(PreparedActor preparedActor) {
    LOG.error(PREPARED_ACTOR + preparedActor + FAILED_POST_PREDICATES);
    PreparedActorNonSensitiveLogger.nsErrorPreparedActorPredicateFailed(PreparedActorPredicateType.POST, preparedActor);
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorError();
  }

  private static void recordPreparedActorFailure(PreparedActor preparedActor, Throwable t) {
    String message = "ConsumerRecordProcessor: ERROR in processing WORK of actor ";
    EPExTracingUtils.logAndAddToTrace(LOG, message + "[" + preparedActor + "]", t);
    PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(PreparedActorFailureType.PROCESS, preparedActor, t);
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR
        .recordActorProcessingFailure();
  }

  /**
   * Creates a fresh result processor for this driver access and the shared discarded-process
   * handler, and gives its outgoing flows to the flow handler for queuing. An Error is logged,
   * handed to the exception handler with history emission enabled, counted and rethrown. Any other
   * throwable gets the same handling but is swallowed, so processRecord goes on to its metrics.
   */
  private void processResult(
      final ActorRequestEvaluable actorRequestEvaluable,
      final PreparedActor preparedActor,
      final ActorResult actorResult,
      final DriverAccess driverAccess) {

    try (final CloseableSpan span = TracingHelper.createDebugCloseableSpanIfParent("processActorResults", TracingContext.AUTOSCALE.getConfigName())) {
      EPExTracingUtils.setTracingTags(preparedActor);
      List<ActorRequestEvaluable> outgoingFlows =
          actorResultProcessorFactory.create(driverAccess, discardedProcessHandler)
              .processResult(actorRequestEvaluable, preparedActor, actorResult);
      actorFlowHandler.enqueueOutgoingFlows(actorRequestEvaluable, outgoingFlows);
    } catch (Error e) {
      String message = "ConsumerRecordProcessor: ERROR in processing RESULT of actor ";
      EPExTracingUtils.logAndAddToTrace(LOG, message + "[" + actorRequestEvaluable + "]", e);
      PreparedActorNonSensitiveLogger.nsErrorPreparedActorProcessResultFailed(
          actorRequestEvaluable, preparedActor, e);
      preparedActorExceptionHandler.processException(preparedActor, e, actorRequestEvaluable,
          driverAccess, true);
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorError();
      throw e;
    } catch (Throwable t) {
      preparedActorExceptionHandler.processException(preparedActor, t, actorRequestEvaluable,
          driverAccess, true);
      String message = "ConsumerRecordProcessor: ERROR in processing RESULT of actor ";
      EPExTracingUtils.logAndAddToTrace(LOG, message + "[" + actorRequestEvaluable + "]", t);
      PreparedActorNonSensitiveLogger.nsErrorPreparedActorProcessResultFailed(
          actorRequestEvaluable, preparedActor, t);
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR
          .recordActorProcessingFailure();
    }
  }

  private void setSecurityContext(SecurityContext origSpringSecCtx) {
    SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
  }

  /**
   * Returns the helper's result, but callers here ignore it and restore from the context captured
   * earlier through getSecurityContext.
   */
  private SecurityContext setSecurityContextLazy(String username) {
    return SpringSecurityContextHelper.setSpringSecurityContextLazy(username);
  }

  private SecurityContext getSecurityContext() {
    return SpringSecurityContextHelper.getSpringSecurityContext();
  }

  /**
   * Driver access is looked up by the record's partition together with the root runtime uuid of
   * its evaluable.
   */
  private DriverAccess getDriverAccess(PendingActorRequest pendingActorRequest) {
    return actorFlowHandler.getDriverAccess(
        pendingActorRequest.getPartition(),
        pendingActorRequest.getActorRequestEvaluable().getRootRuntimeUuid());
  }

  /**
   * All three overloads stop at the first predicate that fails, so later predicates are not run;
   * an empty collection passes.
   */
  private boolean testPredicates(
      Collection<PrePredicate> predicates, PreparedActor preparedActor) {
    for (PrePredicate predicate : predicates) {
      if (!predicate.test(preparedActor)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Internal predicates also receive the exception handler and the actor DB marker held by this
   * processor.
   */
  private boolean testPredicates(
      Collection<InternalPrePredicate> predicates,
      ActorRequestEvaluable actorRequestEvaluable,
      PreparedActor preparedActor,
      DriverAccess driverAccess) {
    for (InternalPrePredicate predicate : predicates) {
      if (!predicate.test(
          preparedActorExceptionHandler,
          actorRequestEvaluable,
          preparedActor,
          driverAccess,
          actorDbMarker)) {
        return false;
      }
    }
    return true;
  }

  private boolean testPredicates(
      Collection<PostPredicate> predicates, PreparedActor preparedActor, ActorResult result) {
    for (PostPredicate predicate : predicates) {
      if (!predicate.test(preparedActor, result)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Does nothing when the result carries no process result info. Both durations are measured from
   * the same now: with now 10,000, startTime 7,000 and enqueueTime 4,000, processDuration is 3,000
   * and completionDuration 6,000. Success chooses completed over error metrics, and the two
   * history-event histograms are handed to the transactional metric manager in both cases.
   */
  private void recordProcessCompleted(ActorResult actorResult) {
    actorResult
        .getProcessResultInfo()
        .ifPresent(
            info -> {
              long now = System.currentTimeMillis();
              long processDuration = now - info.startTime().getTime();
              long completionDuration = now - info.enqueueTime().getTime();
              if (actorResult.isSuccess()) {
                ProcessExecutionMetricsCollector.METRICS_COLLECTOR
                    .recordProcessCompleted(
                        processDuration, completionDuration, info.parentActorDefinitionUuid());
              } else {
                ProcessExecutionMetricsCollector.METRICS_COLLECTOR
                    .recordProcessError(
                        processDuration, completionDuration, info.parentActorDefinitionUuid());
              }
              transactionalMetricManager.addMetricToTransaction(
                  TransactionalMetric.ofHistogram(
                      HistoryEventStreamMetricsCollector.METRICS_COLLECTOR
                          .historyEventMessageEmissionsPerProcess,
                      info.historyEventCount()));
              transactionalMetricManager.addMetricToTransaction(
                  TransactionalMetric.ofHistogram(
                      HistoryEventStreamMetricsCollector.METRICS_COLLECTOR
                          .historyEventBinsPerProcess,
                      info.historyEventBinCount()));
            });
  }

  /**
   * Package-private; finds the actor's deployment instance by its definition uuid in the
   * deployment that DeploymentProvider currently returns.
   */
  DeploymentInstance getDeploymentInstance(
          final ActorRequestEvaluable actorRequestEvaluable) {

    return DeploymentProvider.get()
            .getDeployment()
            .ofActor(actorRequestEvaluable.getActorDefinitionUuid());
  }

}
