/*
 * Builds event configurations from one factory that holds the collaborators every configuration
 * needs. Each create overload picks a concrete type from its arguments. A persisted record is
 * rebuilt field by field into an EventConfigurationImpl, explicit parts give a live
 * EventConfigurationImpl, and an event type plus a result gives an EventConfigurationTriggered.
 * Registration is handed whole to RegisterEventConfiguration.register.
 */
package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public class EventConfigurationFactoryImpl implements EventConfigurationFactory {

  /**
   * Kept as a supplier and passed on unresolved. Only the record-based constructor hands it to
   * ActorRequestEvaluableBuilder.
   */
  private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
  private final ActorRequestEvaluableContinuationFactory continuationFactory;

  public EventConfigurationFactoryImpl(
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier,
      ActorRequestEvaluableContinuationFactory continuationFactory)
  {
    // Both collaborators are checked here, so a null fails with a NullPointerException when the
    // factory is built rather than on the first create call.
    this.actorRequestEvaluableFactorySupplier = Objects.requireNonNull(actorRequestEvaluableFactorySupplier);
    this.continuationFactory = Objects.requireNonNull(continuationFactory);
  }

  @Override
  public EventConfiguration create(Value<Record> valueOfEventConfig){
    // The record must hold the five fields written by EventConfigurationImpl.getAsValue. A missing
    // type key, partition or attribute map throws.
    return new EventConfigurationImpl(actorRequestEvaluableFactorySupplier, continuationFactory, valueOfEventConfig);
  }

  @Override
  public EventConfiguration create(EventType eventType, ImmutableDictionary eventTypeMap, ActorRequestEvaluable triggerActorRequestEvaluable, Optional<Integer> partition){
    return new EventConfigurationImpl(eventType, eventTypeMap, triggerActorRequestEvaluable, partition, continuationFactory);
  }

  @Override
  public EventConfiguration create(EventType eventType, ImmutableDictionary triggeredResult) {
    // The result must be non-null. The configuration returned has no trigger, event type map or
    // partition.
    return new EventConfigurationTriggered(eventType, triggeredResult, continuationFactory);
  }

  @Override
  public EventConfigurationAtDataProtocolKey register(
      EventType eventType,
      EPExBindings bindings,
      ActorRequestEvaluable triggerActorRequestEvaluable,
      Optional<Integer> partition,
      Value eventPersistentUuid,
      Value eventInstanceUuid,
      ImmutableDictionary eventTypeMap
  ) {
    // The continuation factory held here is not passed on, and the call supplies false as its last
    // argument.
    return RegisterEventConfiguration.register(eventType, bindings, triggerActorRequestEvaluable, partition, eventPersistentUuid, eventInstanceUuid, eventTypeMap, false);
  }
}
