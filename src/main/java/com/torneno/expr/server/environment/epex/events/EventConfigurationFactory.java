package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.Optional;

/** Makes event configurations: from their stored form, new, already triggered, or registered in a process. */
public interface EventConfigurationFactory {
  /** The configuration of its stored form (an event configuration record). */
  EventConfiguration create(Value<Record> valueOfEventConfig);

  /**
   * A new, untriggered configuration that the request continues when triggered; unlike register,
   * it is not stored in any process. The partition may be empty.
   */
  EventConfiguration create(EventType eventType, ImmutableDictionary eventTypeMap,
      ActorRequestEvaluable triggerActorRequestEvaluable, Optional<Integer> partition);

  /** An event triggered at once, with the result given. */
  EventConfiguration create(EventType eventType, ImmutableDictionary triggeredResult);

  /** Registers (stores) a new event configuration in the process of the bindings. */
  EventConfigurationAtDataProtocolKey register(EventType eventType, EPExBindings bindings,
      ActorRequestEvaluable triggerActorRequestEvaluable, Optional<Integer> partition, Value eventPersistentUuid,
      Value eventInstanceUuid, ImmutableDictionary eventTypeMap);
}
