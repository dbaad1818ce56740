/*
 * Runs the timer system process: it works out from the request parameters when a callback should
 * fire, and builds one map of event attributes covering the delay, any recurrence and the due
 * time. A due time within five seconds of the current clock counts as already reached. A one-shot
 * timer then triggers its continuation in the current call, while a recurring one moves on to its
 * next occurrence. A later due time is first registered as a timer event configuration and then
 * stored as a schedule under the data protocol key that registration returns. Any validation
 * failure raises one of the process's runtime exceptions.
 */
package com.torneno.expr.server.environment.epex.systemprocess;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationAtDataProtocolKey;
import com.torneno.expr.server.environment.epex.events.EventConfigurationTriggered;
import com.torneno.expr.server.environment.epex.events.EventType;
import com.torneno.expr.server.environment.epex.events.RegisterEventConfiguration;
import com.torneno.expr.server.environment.epex.events.scheduler.RegisterSchedule;
import com.torneno.expr.server.environment.epex.events.timer.ParametersToRecurrence;
import com.torneno.expr.server.environment.epex.events.timer.ParametersToTimestamp;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactoryImpl;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.metrics.SystemProcessMetricsCollector;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.ScopeStore;
import com.torneno.expr.server.environment.epex.timer.recurrence.RecurrenceToTimestamp;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.util.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Implements the timer system process, which triggers a callback after a delay,
 * optionally on a recurring schedule.
 */
public class Timer
  implements SystemProcess
{
  /**
   * Used only at trace level, when recording a product metric fails.
   */
  private static final Logger LOG = Logger.getLogger(Timer.class);

  /**
   * Name of the timer target, which triggers a registration of a delayed callback.
   */
  public static final String NAME = "timer";

  /**
   * Parameter ids read through the parameter retriever: the persistent id goes to registration as
   * returned, while the instance id is turned into a string and used for both registration and the
   * stored schedule.
   */
  private static final Id EVENT_KEYWORD_PERSISTENT_UUID = new Id("persistentUuid");
  private static final Id EVENT_KEYWORD_INSTANCE_UUID = new Id("instanceUuid");

  /**
   * Window in milliseconds within which a due time counts as now: due at now+3000 fires at once,
   * due at now+6000 is scheduled.
   */
  public static final long EFFECTIVELY_NOW_MS = 5000L;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public EventConfiguration execute(ActorRequestEvaluable thisActorRequestEvaluable, DeploymentInstance deploymentInstance, DriverAccess driverAccess,
      ControlSignalManager controlSignalManager, String username, ImmutableDictionary params, Function<Id, Value> parameterRetriever, ActorFrameStack stack,
      int depth, Optional<Integer> partition)
  {
    final Map<String, Value> eventTypeMap = new HashMap<>();
    // Also fills eventTypeMap with the delay attributes as a side effect, and throws if no due
    // time could be derived.
    final Date delayUntil = calculateAndValidateDelayUntilTimestamp(params, eventTypeMap);
    long delayUntilMs = delayUntil.getTime();
    final long now;
    now = System.currentTimeMillis();
    // Adds any recurrence attributes to the same map; the recurring flag read below and the
    // recurrence calculation both come from it.
    ParametersToRecurrence.getRecurrenceParamsAndPopulateTypeMap(params, eventTypeMap);
    // Written before the recurrence check so the map given to RecurrenceToTimestamp carries the
    // current due time; the recurring branch overwrites it with the next occurrence.
    eventTypeMap.put("delayUntil", Type.TIMESTAMP.valueOf(DateTimeUtils.toKTimestamp(delayUntilMs)));
    // Example: with now at 10000 ms the limit is 15000, so a due time of 14000 takes this branch
    // and 16000 falls through to deferred registration.
    if (delayUntilMs <= now + EFFECTIVELY_NOW_MS) {
      try {
        Value recurrence = eventTypeMap.get("recurring");
        final ActorRequestEvaluableContinuationFactory continuationFactory = new ActorRequestEvaluableContinuationFactoryImpl();
        // A missing or false recurring flag means a one-shot timer.
        if (Value.isNull(recurrence) || !recurrence.booleanValue()) {
          // Execute the callback during this transaction
          return new EventConfigurationTriggered(EventType.TIMER, ImmutableDictionary.empty(), continuationFactory);
        } else {
          // Already due, so the following occurrence is computed rather than scheduling the
          // current one.
          Optional<Date> nextRecurrenceTimeOptional = RecurrenceToTimestamp.recurrenceToTimestamp(ImmutableDictionary.of(eventTypeMap));
          if (nextRecurrenceTimeOptional.isEmpty()) {
            // no more occurences of this recurrence
            return new EventConfigurationTriggered(EventType.TIMER, ImmutableDictionary.empty(), continuationFactory);
          }
          final long nextRecurrenceTime = nextRecurrenceTimeOptional.get().getTime();
          eventTypeMap.put("delayUntil", Type.TIMESTAMP.valueOf(DateTimeUtils.toKTimestamp(nextRecurrenceTime)));
          // Unlike the deferred path, this registers with eventTriggered true and schedules at the
          // next occurrence, not at the original due time.
          return registerAndScheduleEventConfiguration(thisActorRequestEvaluable, deploymentInstance, driverAccess, parameterRetriever, stack, partition,
              ImmutableDictionary.of(eventTypeMap), nextRecurrenceTime, true);
        }
      } finally {
        // Product metrics are recorded only for due-now timers, on every exit from this branch;
        // the helper catches its own exceptions, so it cannot replace the return value or an
        // exception already thrown.
        logProductMetricsForTriggeredScheduledDelayEvent(eventTypeMap);
      }
    }

    // Due time beyond the window: register with eventTriggered false and schedule at the original
    // due time.
    return registerAndScheduleEventConfiguration(thisActorRequestEvaluable, deploymentInstance, driverAccess, parameterRetriever, stack, partition,
        ImmutableDictionary.of(eventTypeMap), delayUntilMs, false);
  }

  @Override
  public int completionActiveCountDeltaOnError(String parentDefinitionUuid) {
    // Gives 0 when the parent definition id is null or empty, and -1 otherwise.
    return Strings.isNullOrEmpty(parentDefinitionUuid) ? 0 : -1;
  }

  /**
   * Register the timer event configuration and store its schedule at the given timestamp.
   * @return the registered event configuration.
   */
  private EventConfiguration registerAndScheduleEventConfiguration(ActorRequestEvaluable thisActorRequestEvaluable, DeploymentInstance deploymentInstance,
      DriverAccess driverAccess, Function<Id, Value> parameterRetriever, ActorFrameStack stack, Optional<Integer> partition, ImmutableDictionary eventTypeMap,
      long scheduleTimestamp, boolean eventTriggered)
  {
    // Extract the trigger actor request evaluable.
    final ActorRequestEvaluable triggerActorRequestEvaluable = validateTrigger(thisActorRequestEvaluable, driverAccess, deploymentInstance.getScopeStore());

    // Find the stack of frames with data scope.
    final List<ActorFrame> dataFrames = validateStack(stack);

    // Create a bindings evaluation space for the expression evaluator.
    final Session session = DefaultSession.getDefaultSession();
    final EPExBindings bindings = deploymentInstance.getScopeStore().newBindings(driverAccess, session.getLocale(), dataFrames, Domain.PP);

    // The same instance id string is passed to registration and to the stored schedule, which ties
    // the two records together.
    String eventInstanceUuid = parameterRetriever.apply(EVENT_KEYWORD_INSTANCE_UUID).toString(session);

    // Register the continuation.
    EventConfigurationAtDataProtocolKey eventConfiguration;
    // Registration must come first because the schedule is stored under the data protocol key it
    // returns.
    try (CloseableSpan spanRegisterConfig = TracingHelper.createCloseableSpan("registerEventConfiguration")) {
      // An empty partition is tagged as null rather than skipped.
      TracingHelper.setTag("partition", partition.orElse(null));
      eventConfiguration = RegisterEventConfiguration.register(EventType.TIMER, bindings, triggerActorRequestEvaluable, partition,
          parameterRetriever.apply(EVENT_KEYWORD_PERSISTENT_UUID),
          Type.STRING.valueOf(eventInstanceUuid), eventTypeMap, eventTriggered);
      recordTimerRegistrationMetrics();
    }
    
    try (CloseableSpan spanStoreSchedule = TracingHelper.createCloseableSpan("storeEventSchedule")) {
      TracingHelper.setTag("partition", partition.orElse(null));
      // The schedule needs a concrete partition: unlike the tags above, this call requires
      // partition to be present.
      RegisterSchedule.storeSchedule(driverAccess, scheduleTimestamp, partition.get(), eventConfiguration.getDataProtocolKey(), eventInstanceUuid, session);
      return eventConfiguration;
    }
  }

  /**
   * Validate the trigger.
   * @return ActorRequestEvaluable, or throw exception if not defined.
   */
  private ActorRequestEvaluable validateTrigger(ActorRequestEvaluable thisActorRequestEvaluable, DriverAccess driverAccess, ScopeStore scopeStore) {
    // A null caller raises a null-argument exception, while an empty continuation raises an
    // illegal-state one.
    if (thisActorRequestEvaluable == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException("Timer invoked without trigger");
    }

    // Create the continuation actor request that serves as the trigger.
    final Value continuationValue = Type.MAP.valueOf(null);
    final ActorRequestEvaluableContinuationFactory continuationFactory = new ActorRequestEvaluableContinuationFactoryImpl();
    // Built with a null map value and both boolean flags false; this result is what registration
    // receives as the trigger.
    final Optional<ActorRequestEvaluable> optionalActorRequestEvaluable = continuationFactory.createContinuationActorRequest(thisActorRequestEvaluable,
        continuationValue, false, false, driverAccess, scopeStore);
    if (optionalActorRequestEvaluable.isEmpty()) {
      throw new AutoscaledProcessIllegalStateRuntimeException("Timer invoked without trigger");
    }
    final ActorRequestEvaluable triggerActorRequestEvaluable = optionalActorRequestEvaluable.get();
    if (triggerActorRequestEvaluable == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException("Timer invoked without trigger");
    }
    return triggerActorRequestEvaluable;
  }

  /**
   * Validate the required delay timestamp is defined.
   * @return delay timestamp.
   */
  private Date calculateAndValidateDelayUntilTimestamp(ImmutableDictionary params, Map<String, Value> eventTypeMap) {
    // The helper both fills eventTypeMap and returns the due time; a null result and an empty
    // result raise different exception types.
    final Optional<Date> delayUntilTimestamp = ParametersToTimestamp.calculateDelayAndPopulateTypeMap(params, eventTypeMap);
    if (delayUntilTimestamp == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException("Timer expected delay");
    }
    if (delayUntilTimestamp.isEmpty()) {
      throw new AutoscaledProcessIllegalArgumentRuntimeException("Timer expected delay");
    }
    return delayUntilTimestamp.get();
  }

  /**
   * Validate the stack has data frames.
   * @return list of data frames, or throw if empty.
   */
  private List<ActorFrame> validateStack(ActorFrameStack stack) {
    // Only exported data frame scopes count, so a stack that has frames but exports none still
    // fails.
    final List<ActorFrame> dataFrames = stack.exportedDataFrameScopes();
    if (dataFrames.isEmpty()) {
      throw new AutoscaledProcessIllegalArgumentRuntimeException("stack must not be empty of data frames");
    }
    return dataFrames;
  }

  /**
   * Counts each registration, and is called inside the registration span only after register
   * returns.
   */
  private static void recordTimerRegistrationMetrics() {
      SystemProcessMetricsCollector.METRICS_COLLECTOR.recordProcessTimerRegistration();
  }
  private void logProductMetricsForTriggeredScheduledDelayEvent(Map<String, Value> eventTypeMap) {
    try {
      // The seconds-based delay, recorded as an int, takes priority; only when it is absent is a
      // true delayUntilExpression flag counted instead.
      Value delayInSeconds = eventTypeMap.get("delayTimeInSeconds");
      if(!Value.isNull(delayInSeconds)) {
        ProductMetricsAggregatedDataCollector.recordData("epex.event.timer.delay.timeInSeconds", delayInSeconds.intValue());
      } else {
        Value delayUntilExpression = eventTypeMap.get("delayUntilExpression");
        if (!Value.isNull(delayUntilExpression) && delayUntilExpression.booleanValue()) {
          ProductMetricsAggregatedDataCollector.recordData("epex.event.timer.delay.untilDateTimeExpression");
        }
      }
    } catch (Exception e) {
      // Metric failures are logged at trace level and otherwise ignored, so they never change the
      // timer's outcome.
      LOG.trace("Error logging product metric for timer event.", e);
    }
  }
}
