/*
 * Holds one event configuration: its event type, an event type map, the actor request to send when
 * the event fires, an optional partition and an active flag. Instances come either from explicit
 * parts or from a persisted record whose five fields match, in order, those written by getAsValue.
 * requestTrigger wraps the stored request with a continuation value and sends it through the
 * ActorRequestService bean from the application context. isEventActive combines the stored flag
 * with the owning process state code, read through bindings built from the trigger's actor
 * deployment and data frames.
 */
package com.torneno.expr.server.environment.epex.events;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableBuilder;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.Deployment;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class EventConfigurationImpl implements EventConfiguration {

  private static final String MAPKEY_TYPE_KEY = "t";
  private static final String MAPKEY_EVENT_TYPE_MAP = "e";
  private static final String MAPKEY_ACTOR_REQUEST_EVAL = "a";
  private static final String MAPKEY_PARTITION = "p";
  private static final String[] MAPKEYS = new String[] {MAPKEY_TYPE_KEY, MAPKEY_EVENT_TYPE_MAP, MAPKEY_ACTOR_REQUEST_EVAL, MAPKEY_PARTITION};

  /**
   * Key of the active flag inside the attribute map at record index 4. A missing or null entry
   * reads as active.
   */
  private static final String MAPKEY_ACTIVE = "active";

  /**
   * Process states in which isEventActive reports false even when the stored flag is true. Any
   * other state code counts as active.
   */
  private static final Set<Integer> INACTIVE_PROCESS_STATE_CODES = Set.of(
      ProcessState.CANCELLED.getCode(),
      ProcessState.DELETED.getCode(),
      ProcessState.COMPLETED.getCode(),
      ProcessState.ARCHIVED_AND_DELETED.getCode(),
      ProcessState.STOPPED.getCode(),
      ProcessState.TERMINATING.getCode(),
      ProcessState.UNFINISHED.getCode()
  );

  private final EventType type;
  private final ImmutableDictionary eventTypeMap;
  private final ActorRequestEvaluable triggerActorRequestEvaluable;
  private final Integer partition;
  private final ActorRequestEvaluableContinuationFactory continuationFactory;
  /**
   * Configurations built from explicit parts start active. The record constructor reads the flag,
   * and setEventActive changes it afterwards.
   */
  private boolean active = true;

  /**
   * create a placeholder event configuration from just an Event Type, with no event type map, trigger or partition.
   */
  protected EventConfigurationImpl(EventType type, ActorRequestEvaluableContinuationFactory continuationFactory) {
    // Used by EventConfigurationTriggered. The type is stored unchecked, and continuationFactory
    // is the only argument required to be non-null.
    this.type = type;
    this.eventTypeMap = null;
    this.triggerActorRequestEvaluable = null;
    this.partition = null;
    this.continuationFactory = Objects.requireNonNull(continuationFactory);
  }

  /**
   * create a real instance of an EventConfiguration
   */
  public EventConfigurationImpl(EventType type, ImmutableDictionary eventTypeMap, ActorRequestEvaluable triggerActorRequestEvaluable, 
      Optional<Integer> partition, ActorRequestEvaluableContinuationFactory continuationFactory) {
    if (type == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException("type of event must not be null");
    }
    // FILTERED is the only type allowed without a trigger. Such a configuration later makes
    // requestTrigger return false.
    if (triggerActorRequestEvaluable == null && type != EventType.FILTERED) {
      throw new AutoscaledProcessNullArgumentRuntimeException("triggerActorRequestEvaluable of event must not be null");
    }
    this.triggerActorRequestEvaluable = triggerActorRequestEvaluable;
    this.type = type;
    // A null map is replaced by the empty dictionary, so instances built here never return null
    // from getEventTypeMap.
    this.eventTypeMap = eventTypeMap != null ? eventTypeMap : ImmutableDictionary.empty();
    // The Optional itself must be non-null. An empty one is stored as null, and getAsValue then
    // writes a null partition field.
    this.partition = partition.isPresent() ? partition.get() : null;
    this.continuationFactory = Objects.requireNonNull(continuationFactory);
  }

  public EventConfigurationImpl(
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier,
      ActorRequestEvaluableContinuationFactory continuationFactory,
      Value<Record> persistentForm
  ) {
    // The persisted value must wrap a Record. A null value and a null record both fail here.
    Record eventConfiguration = persistentForm != null ? (Record) persistentForm.getValue() : null;
    if (eventConfiguration == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException("eventConfiguration");
    }
    // Index 0 holds the event type key. An empty string is rejected just like null.
    String typeKey = (String) eventConfiguration.getAtIndex(0);
    if (typeKey == null || typeKey.length() == 0) {
      throw new AutoscaledProcessNullArgumentRuntimeException("type key of event must not be null");
    }
    this.type = EventType.getEventType(typeKey);

    ImmutableDictionary e = (ImmutableDictionary) eventConfiguration.getAtIndex(1);
    // A null dictionary and one reporting isNull both become the empty dictionary.
    this.eventTypeMap = e != null && !e.isNull() ? e : ImmutableDictionary.empty();

    Record record = (Record) eventConfiguration.getAtIndex(2);
    // Index 2 holds the trigger request record, rebuilt through a builder that draws on the
    // supplied factory.
    this.triggerActorRequestEvaluable =
        new ActorRequestEvaluableBuilder(actorRequestEvaluableFactorySupplier).setActorRequestEvaluable(record).build();
    this.continuationFactory = Objects.requireNonNull(continuationFactory);

    Integer partition = (Integer) eventConfiguration.getAtIndex(3);
    // Integer.MIN_VALUE is rejected the same way as a missing partition.
    if (partition == null || partition == Integer.MIN_VALUE) {
      throw new AutoscaledProcessNullArgumentRuntimeException("partition must not be null");
    }
    this.partition = partition;
    ImmutableDictionary attributeMap = (ImmutableDictionary) eventConfiguration.getAtIndex(4);
    if (attributeMap == null || attributeMap.isNull()){
      throw new AutoscaledProcessNullArgumentRuntimeException("attributeMap must not be null");
    }
    // For example, an attribute map without the active key gives active true, while one holding
    // false gives active false.
    Value activeValue = attributeMap.getValue(MAPKEY_ACTIVE);
    active = Value.isNull(activeValue) || activeValue.booleanValue();
  }

  @Override
  public boolean hasTriggeredResult() {
    return false;
  }

  @Override
  public ImmutableDictionary getTriggeredResult() {
    return null;
  }

  public EventType getType() {
    return type;
  }

  @Override
  public ImmutableDictionary getEventTypeMap() {
    return eventTypeMap;
  }

  @Override
  public Value<Record> getAsValue() {
    // Field order must match the indexes read by the record constructor: type key, map, trigger
    // record, partition, then a one-entry attribute map holding the active flag.
    Object[] fields = new Object[] {
        type.getTypeKey(),
        eventTypeMap,
        triggerActorRequestEvaluable != null ? triggerActorRequestEvaluable.getActorRequestEvalRecord() : null,
        partition,
        new ImmutableDictionary(new String[] {MAPKEY_ACTIVE}, new Value[] {active ? Value.TRUE : Value.FALSE})
    };
    return Type.EVENT_CONFIGURATION.valueOf(new Record(Type.EVENT_CONFIGURATION, fields));
  }

  /**
   * The token is passed to the continuation factory along with the message properties and the
   * stored partition.
   */
  public boolean requestTrigger(ImmutableDictionary msgProperties, String tokenStableDespiteDuplication) {
    if (triggerActorRequestEvaluable == null) {
      return false;
    }
    ActorRequestEvaluable triggerActorRequestEvaluableWithContinuationValue = continuationFactory.buildWithContinuationValue(
        triggerActorRequestEvaluable, msgProperties, this.partition, tokenStableDespiteDuplication);
    ActorRequestService actorRequestService = ApplicationContextHolder.getBean(ActorRequestService.class);
    // Routing uses the partition of the rebuilt request, not this.partition directly. When it is
    // absent, the service call without a partition is used.
    Optional<Integer> partition = triggerActorRequestEvaluableWithContinuationValue.getPartition();
    // Tags are set on the rebuilt request before it is sent.
    EPExTracingUtils.setTracingTags(triggerActorRequestEvaluableWithContinuationValue);
    if (partition.isPresent()) {
      actorRequestService.request(triggerActorRequestEvaluableWithContinuationValue, partition.get());
    } else {
      actorRequestService.request(triggerActorRequestEvaluableWithContinuationValue);
    }
    return true;
  }

  public ActorRequestEvaluable getTriggerActorRequestEvaluable() {
    return triggerActorRequestEvaluable;
  }

  /**
   * retrieve the EPExBindings for this EventConfiguration.
   * @return EPExBindings
   */
  public EPExBindings getBindings() {
    DriverAccessFactory driverAccessFactory = ApplicationContextHolder.getBean(DriverAccessFactory.class);
    DriverAccess driverAccess = driverAccessFactory.create(false, false);
    Deployment deployment = DeploymentProvider.get().getDeployment();
    // This needs a trigger; on a configuration without one, the call on
    // triggerActorRequestEvaluable throws a NullPointerException.
    DeploymentInstance deploymentInstance = deployment.ofActor(triggerActorRequestEvaluable.getActorDefinitionUuid());
    final List<ActorFrame> dataFrames = triggerActorRequestEvaluable.getDataFrames();
    // Bindings need at least one data frame. A null or empty list throws before the scope store is
    // touched.
    if (dataFrames == null || dataFrames.isEmpty()) {
      throw new AutoscaledProcessIllegalStateRuntimeException("Could not obtain bindings");
    }
    // Bindings are built with a driver access created with both flags false, the default session
    // locale and the PV domain.
    return deploymentInstance.getScopeStore().newBindings(driverAccess, DefaultSession.getDefaultSession().getLocale(), dataFrames, Domain.PV);

  }

  /**
   * Whether the EventConfiguration is active, i.e. it is not deactivated and its process is not in an inactive state
   */
  public boolean isEventActive() {
    // Checked first, so a deactivated configuration answers without building bindings.
    if (!active) {
      return false;
    }
    int processStateCode = getBindings().getProcessBindingsAccess().getProcessStateCode();
    return !INACTIVE_PROCESS_STATE_CODES.contains(processStateCode);
  }

  @Override
  public void setEventActive(boolean active) {
    this.active = active;
  }

  @Override
  public String toString(){
    // Any subclass whose getAsValue throws must override this as well.
    return getAsValue().toJson();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }
    EventConfigurationImpl other = (EventConfigurationImpl) o;
    // Partition and the active flag take no part in equality, so two configurations that differ
    // only there are equal.
    return Objects.equals(getType(), other.getType()) &&
           Objects.equals(getEventTypeMap(), other.getEventTypeMap()) &&
           Objects.equals(getTriggerActorRequestEvaluable(), other.getTriggerActorRequestEvaluable());
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hash(getType(), getEventTypeMap(), getTriggerActorRequestEvaluable());
  }
}
