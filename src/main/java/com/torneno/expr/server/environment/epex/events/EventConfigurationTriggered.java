/*
 * Represents an event configuration that carries an already produced result instead of a request
 * to send. It is built through the placeholder superclass constructor, so trigger, event type map
 * and partition are all null. Persisting and triggering both throw. Its string form prints the
 * result as JSON instead of calling getAsValue.
 */
package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;

import java.util.Objects;

/**
 * An {@link EventConfiguration} that already has a {@code triggeredResult}.
 */
public final class EventConfigurationTriggered extends EventConfigurationImpl {

  private final ImmutableDictionary triggeredResult;

  public EventConfigurationTriggered(
      EventType eventType, ImmutableDictionary triggeredResult, ActorRequestEvaluableContinuationFactory continuationFactory)
  {
    super(eventType, continuationFactory);
    // A null result is rejected, so a true hasTriggeredResult always comes with a non-null
    // getTriggeredResult.
    if (triggeredResult == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException("triggeredResult");
    }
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
  public Value<Record> getAsValue() {
    // Throws instead of returning a record, because the persisted layout has no field for the
    // result.
    throw new AutoscaledProcessIllegalStateRuntimeException("Cannot convert triggeredResult to Value");
  }

  @Override
  public boolean requestTrigger(ImmutableDictionary params, String tokenStableDespiteDuplication) {
    // Throws, where the base class returns false for a missing trigger.
    throw new AutoscaledProcessIllegalStateRuntimeException("Cannot re-trigger EventConfiguration");
  }

  @Override
  public String toString(){
    // Overridden because the inherited toString calls getAsValue, which throws here.
    return "[triggered:" +  Type.MAP.valueOf(triggeredResult).toJson() + "]";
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
    EventConfigurationTriggered other = (EventConfigurationTriggered) o;
    // The inherited check compares type and the null map and trigger, so equality comes down to
    // type plus result.
    return super.equals(o) && Objects.equals(getTriggeredResult(), other.getTriggeredResult());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getType(), getTriggeredResult());
  }
}
