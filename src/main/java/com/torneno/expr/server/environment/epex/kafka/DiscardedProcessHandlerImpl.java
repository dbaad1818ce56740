package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ControlAction;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exec.DiscardedProcessHandler;
import com.torneno.expr.server.environment.epex.exec.DiscardedProcessResult;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.exec.PreparedSystemProcess;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcessUtils;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.collect.Comparators;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Decides whether a prepared actor still runs. Checks go in order: excluded system process,
 * finished process, STOP signal on the process domain, then bulk filters. The first check that
 * applies decides the result, so bulk evaluation only happens after the cheaper per-process checks
 * have passed.
 */
public class DiscardedProcessHandlerImpl implements DiscardedProcessHandler {

  /**
   * A process in any of these states gets no further actor work. It is discarded before any
   * control signal is looked up.
   */
  private static final ImmutableSet<ProcessState> FINISHED_STATES = ImmutableSet.ofArray(new ProcessState[] {ProcessState.DELETED,
      ProcessState.COMPLETED, ProcessState.CANCELLED});

  /**
   * Definition UUIDs of system processes that are never discarded, whatever signals exist.
   */
  private static final List<String> EXCLUDING_SYSTEM_PROCESSES = List.of("cleanup");

  private final ControlSignalManager controlSignalManager;

  private final FeatureToggleConfiguration ftc;

  private final ControlSignalBulkPatternResolver signalResolver;

  public DiscardedProcessHandlerImpl(ControlSignalManager controlSignalManager,
      FeatureToggleConfiguration ftc,
      ControlSignalBulkPatternResolver resolver) {
    this.controlSignalManager = Objects.requireNonNull(controlSignalManager);
    this.ftc = ftc;
    this.signalResolver = resolver;
  }

  @Override
  public DiscardedProcessResult evaluate(PreparedActor preparedActor, EPExBindings bindings) {
    // If the PreparedActor is a System Process, we skip discarding to prevent unintentional
    // side effects (such as cleanup processes not running).
    if (isActorExcluded(preparedActor)) {
      return DiscardedProcessResult.CONTINUED;
    }

    // Skip abort signal processing if the bindings indicate the process is complete.
    if (isProcessCompleted(bindings)) {
      // A finished process counts as a discarded actor even though no signal was consulted.
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordDiscardedActor();
      return DiscardedProcessResult.DISCARDED;
    }

    String processUuid = getProcessUuid(preparedActor);
    return isDiscarded(processUuid, bindings);
  }

  private boolean isActorExcluded(PreparedActor preparedActor) {
    return preparedActor instanceof PreparedSystemProcess
        && EXCLUDING_SYSTEM_PROCESSES.contains(preparedActor.getActorDefinitionUuid());
  }

  private boolean isProcessCompleted(EPExBindings bindings) {
    if (bindings == null) {
      return false; // If bindings are null, we cannot determine the process state, consider it not completed
    }

    ProcessState processState = ProcessState.getProcessState(bindings.getProcessBindingsAccess().getProcessStateCode());

    return FINISHED_STATES.contains(processState);
  }

  private String getProcessUuid(PreparedActor preparedActor) {
    Optional<String> parentRuntimeUuid = preparedActor.getParentRuntimeUuid();
    // Child actors resolve to their parent's runtime UUID, so a STOP sent to the top-level process
    // also discards them.
    return parentRuntimeUuid.orElseGet(preparedActor::getRuntimeUuid);
  }

  private DiscardedProcessResult isDiscarded(String processUuid, EPExBindings bindings) {

    // We can get here from places that don't have association to a process model. Such as system
    // variables or dictionary constants.
    if (processUuid == null) {
      return DiscardedProcessResult.CONTINUED;
    }

    ControlDomain domain = ControlDomain.forProcess(processUuid);

    Optional<ControlSignal> signal = controlSignalManager.getProcessSignal(domain);

    // Only a STOP action aborts. Any other action on the process domain falls through to the bulk
    // check.
    boolean isAborted = signal.isPresent() && signal.get().getAction() == ControlAction.STOP;

    if (isAborted) {
      ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordDiscardedActor();
      ProductMetricsAggregatedDataCollector.recordData("epex.actions.canceled.totalProcesses.nonBulk.actorFilter");
      return DiscardedProcessResult.DISCARDED;
    }

    // Bulk filters are matched against binding values, so without bindings only the per-process
    // signal can apply.
    if (bindings == null) {
      return DiscardedProcessResult.CONTINUED;
    }

    // Bulk cancellation is only evaluated when its feature toggle is enabled.
    if (ftc.isEPExBulkCancellationEnabled() && isDiscardedByBulk(bindings.getOuterActorDefinitionUuid(), bindings)) {
      recordBulkPredicateMetrics();
      return DiscardedProcessResult.DISCARDED_BY_BULK;
    }

    return DiscardedProcessResult.CONTINUED;
  }


  private static void recordBulkPredicateMetrics() {
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordDiscardedActor();
    ProductMetricsAggregatedDataCollector.recordData("epex.actions.canceled.totalProcesses.bulk.actorFilter");
    ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordCanceledByBulkPredicateProcess();
  }

  /**
   * Determine if the bulk signals in the {@link ControlSignalManager} results in the process
   * to be aborted.
   * @param pmUuid The process model UUID for which the process snapshot is run.
   * @param bindings The {@link EPExBindings} of the process acquired from EPEx.
   * @return <code>true</code> if a bulk {@link ControlSignal} with a filter matching the
   *         process is found.
   */
  private boolean isDiscardedByBulk(String pmUuid, EPExBindings bindings) {
    // The timer starts before the signal lookup, so the recorded duration includes it.
    long bulkDiscardEvaluationStartTime = System.currentTimeMillis();

    ControlDomain domain = ControlDomain.forBulk(pmUuid, null);

    Set<ControlSignal> signals = controlSignalManager.getBulkSignals(domain);

    if (signals.isEmpty()) {
      recordBulkPredicateDuration(bulkDiscardEvaluationStartTime);
      return false;
    }

    // Only signals whose domain has a filter are kept.
    signals = signals.stream()
        .filter(s -> s.getDomain().getControlFilter().isPresent())
        .collect(Collectors.toSet());


    // Any change we make to the allowlist would live on the {@link EPExBindings} instance.
    ProcessBindingsAccess processBindingsAccess = bindings.getProcessBindingsAccess();

    // These are the supporting parameters required to run the evaluator on each
    // filter item.
    Timestamp startTime = getStartTime(bindings);
    String name = getName(bindings);
    ProcessState processState = ProcessState.getProcessState(processBindingsAccess.getProcessStateCode());
    Boolean hasErrors = bindings.getProcessBindingsAccess().getErrorCount() > 0;

    // Sort the signals by filter, with empty filters last.
    SortedSet<ControlSignal> bulkSignals = new TreeSet<>(
        Comparator.comparing((ControlSignal s) -> s.getDomain().getControlFilter(),
            Comparators.emptiesLast(Comparator.naturalOrder())));
    // A TreeSet drops elements that compare equal. If two signals carry equal filters, only one of
    // them is kept and evaluated.
    bulkSignals.addAll(signals);

    // The allowlist holds UUIDs of filters already found not to match this process; those are
    // skipped. The intersection below drops UUIDs whose signals are gone. Example: stored {A,B},
    // current filters {B,C} gives {B}, so only C is resolved. If C does not match, {B,C} is
    // stored.
    Set<String> allowlist = processBindingsAccess.getBulkFilterAllowlist();
    Set<String> filteredAllowlist = bulkSignals.stream()
        .map(s -> s.getDomain().getControlFilter().get().filterUuid())
        .filter(allowlist::contains)
        .collect(Collectors.toSet());

    for (ControlSignal signal : bulkSignals) {
      ControlFilter filter = signal.getDomain().getControlFilter().get();
      if (filteredAllowlist.contains(filter.filterUuid())) {
        continue;
      }

      if (signalResolver.resolve(filter, name, processState, startTime, pmUuid, hasErrors)) {
        // The first matching filter applies its state updates and ends evaluation. Later filters
        // are not resolved and are not added to the allowlist.
        CancelAutoscaleProcessUtils.performStateUpdates(bindings, filter);
        // The allowlist is written back only when its content differs from what the bindings
        // already hold.
        if (!filteredAllowlist.equals(allowlist)) {
          processBindingsAccess.setBulkFilterAllowlist(filteredAllowlist);
        }
        recordBulkPredicateDuration(bulkDiscardEvaluationStartTime);
        return true;
      }

      // A non-matching filter is remembered, so later evaluations of this process skip it.
      filteredAllowlist.add(filter.filterUuid());
    }

    if (!filteredAllowlist.equals(allowlist)) {
      processBindingsAccess.setBulkFilterAllowlist(filteredAllowlist);
    }

    recordBulkPredicateDuration(bulkDiscardEvaluationStartTime);

    return false;
  }

  private static void recordBulkPredicateDuration(long bulkDiscardEvaluationStartTime) {
    // Called at every exit point so each evaluation's duration is recorded.
    long bulkDiscardEvaluationEndTime = System.currentTimeMillis();
    ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordBulkCancelPredicateDuration(
        bulkDiscardEvaluationStartTime,
        bulkDiscardEvaluationEndTime);
  }

  private Timestamp getStartTime(EPExBindings bindings) {
    Value startTimeValue = bindings.get(StaticScope.PP_START_TIME);
    if (startTimeValue != null) {
      // The cast requires the start-time value to hold a Double; NaN is treated the same as
      // absent.
      Double storageValue = (Double) startTimeValue.getValue();
      // Defaulting to null timestamp in the event we don't have one defined.
      return storageValue == null || storageValue.isNaN() ? null
          : DateTimeUtils.toJavaUnroundedTimestamp(storageValue);
    }
    return null;
  }

  private String getName(EPExBindings bindings) {
    Value name = bindings.get(StaticScope.PP_NAME);
    if (name != null) {
      return (String) name.getValue();
    }
    return null;
  }
}
