package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

/**
 * The configuration of an event that an actor awaits: its type, the event type's map (such as a timer's
 * delay), and the request that continues the actor when the event is triggered; or, for an event
 * triggered at once, the result it was triggered with.
 */
public interface EventConfiguration {
  /**
   * The type decides how the event type map is read.
   */
  EventType getType();

  /**
   * Type-specific parameters, such as a timer's delay or recurrence.
   */
  ImmutableDictionary getEventTypeMap();

  /** Whether the event was triggered already, with the result {@link #getTriggeredResult()}. */
  boolean hasTriggeredResult();

  /**
   * Meaningful only when hasTriggeredResult is true.
   */
  ImmutableDictionary getTriggeredResult();

  /** The request that the event triggers, or null. */
  ActorRequestEvaluable getTriggerActorRequestEvaluable();

  /** The configuration's stored form (an event configuration record). */
  Value<Record> getAsValue();

  /**
   * Triggers the event: requests the continuation of the awaiting actor with the message properties (and the
   * token that identifies this triggering, when given); false when there is nothing to trigger.
   */
  boolean requestTrigger(ImmutableDictionary msgProperties, String tokenStableDespiteDuplication);

  /** Whether the event may still be triggered: not deactivated, and its process still running. */
  boolean isEventActive();

  /**
   * Turns triggering off or back on; see isEventActive.
   */
  void setEventActive(boolean active);
}
