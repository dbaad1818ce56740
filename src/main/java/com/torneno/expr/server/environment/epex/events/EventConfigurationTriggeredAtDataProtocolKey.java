/*
 * Adds an already produced result to a configuration bound at a data protocol key. It keeps the
 * full trigger, map, partition, key and id that the keyed superclass validates and stores. Unlike
 * EventConfigurationTriggered, it inherits working serialization and triggering.
 */
package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;

import java.util.Objects;
import java.util.Optional;

/**
 * An {@link EventConfigurationAtDataProtocolKeyImpl} bound at a {@link DataProtocolKey} that already has a {@code triggeredResult}.
 */
public final class EventConfigurationTriggeredAtDataProtocolKey extends EventConfigurationAtDataProtocolKeyImpl {

  private final ImmutableDictionary triggeredResult;


  public EventConfigurationTriggeredAtDataProtocolKey(
      EventType type,
      ImmutableDictionary eventTypeMap,
      ActorRequestEvaluable triggerActorRequestEvaluable,
      Optional<Integer> partition,
      DataProtocolKey dataProtocolKey,
      Id eventConfigId,
      ImmutableDictionary triggeredResult,
      ActorRequestEvaluableContinuationFactory continuationFactory
  ) {
    super(type, eventTypeMap, triggerActorRequestEvaluable, partition, dataProtocolKey, eventConfigId, continuationFactory);
    // Stored without a null check, unlike in EventConfigurationTriggered.
    this.triggeredResult = triggeredResult;
  }

  @Override
  public boolean hasTriggeredResult() {
    return true;
  }

  @Override
  public ImmutableDictionary getTriggeredResult() {
    return triggeredResult;
  }

  @Override
  public boolean equals(Object o) {
    // The class is final, so isInstance admits only this exact class and rejects null.
    // super.equals then checks type, map, trigger and key.
    if (!getClass().isInstance(o)) {
      return false;
    }
    EventConfigurationTriggeredAtDataProtocolKey other = (EventConfigurationTriggeredAtDataProtocolKey) o;
    return super.equals(o) && Objects.equals(getTriggeredResult(), other.getTriggeredResult());
  }

  @Override
  public int hashCode() {
    // Mixes the inherited hash of type and key with the key again. Equal objects share both, so
    // their hashes still agree.
    return Objects.hash(super.hashCode(), getDataProtocolKey());
  }
}
