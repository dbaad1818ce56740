package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.IdScopeInfo;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactoryImpl;

import java.util.Optional;
import java.util.UUID;

/**
 * Registers event configurations: stores each, as its event configuration record, under an event name of
 * its process ({@code event!config_<uuid>}, the event's persistent uuid, else its instance's), where the
 * actor that receives events ({@code @eventReceiver}) keeps its data, else under the process itself. A
 * recurring event registered again keeps its key, so its configuration is replaced.
 */
public final class RegisterEventConfiguration {
  /**
   * Part of every stored event name; changing it loses track of configurations stored under the
   * old names.
   */
  static final String CONFIG_PREFIX = "config_";
  /** The message property by which a triggered event names the key of its configuration. */
  public static final String EVENT_CONFIG_DATA_PROTOCOL_KEY = "eventConfigDataProtocolKey";

  private RegisterEventConfiguration() {}

  /**
   * Registers the configuration of the event in the process of the bindings and returns it; when the event
   * was triggered already (a recurring event's current occurrence), it is returned as triggered, its result
   * naming the key of its configuration.
   */
  public static EventConfigurationAtDataProtocolKey register(EventType eventType, EPExBindings bindings,
      ActorRequestEvaluable triggerActorRequestEvaluable, Optional<Integer> partition, Value eventPersistentUuid,
      Value eventInstanceUuid, ImmutableDictionary eventTypeMap, boolean eventTriggered) {
    EPExPreconditions.requireNonNullEPEx(bindings, "bindings");
    // The persistent uuid comes first so a recurring event keeps one key each time it is
    // registered. With neither uuid given, a random one makes a key that no later registration
    // reuses.
    String uuid = !Value.isNull(eventPersistentUuid) ? eventPersistentUuid.toString()
        : !Value.isNull(eventInstanceUuid) ? eventInstanceUuid.toString() : UUID.randomUUID().toString();
    Id eventConfigId = new Id(Domain.EVENT, CONFIG_PREFIX + uuid);
    DataProtocolKey key = keyOf(bindings, eventConfigId);

    // A triggered configuration's result names its own key under EVENT_CONFIG_DATA_PROTOCOL_KEY;
    // an untriggered one has no result yet.
    EventConfigurationAtDataProtocolKey eventConfiguration = eventTriggered
        ? new EventConfigurationTriggeredAtDataProtocolKey(eventType, eventTypeMap, triggerActorRequestEvaluable,
            partition, key, eventConfigId,
            ImmutableDictionary.of(EVENT_CONFIG_DATA_PROTOCOL_KEY, Type.STRING.valueOf(key.toString())),
            new ActorRequestEvaluableContinuationFactoryImpl())
        : new EventConfigurationAtDataProtocolKeyImpl(eventType, eventTypeMap, triggerActorRequestEvaluable, partition,
            key, eventConfigId, new ActorRequestEvaluableContinuationFactoryImpl());

    // The stored form is taken from the very configuration returned, so both describe the same
    // event.
    Value<Record> storedForm = eventConfiguration.getAsValue();
    DriverAccess driverAccess = bindings.getDriverAccess();
    // Insert when nothing is stored at the key yet, else update, so registering the same event
    // again replaces its configuration.
    if (Value.isNull(driverAccess.selectValue(Type.EVENT_CONFIGURATION, key))) {
      driverAccess.insertValue(key, Type.EVENT_CONFIGURATION, storedForm, AnnotationList.valueOf());
    } else {
      driverAccess.updateValue(key, Type.EVENT_CONFIGURATION, storedForm, AnnotationList.valueOf());
    }
    return eventConfiguration;
  }

  private static DataProtocolKey keyOf(EPExBindings bindings, Id eventConfigId) {
    IdScopeInfo idScopeInfo = bindings.idScopeInfoOrNull(eventConfigId);
    // No scope info, or a level below zero, means the event name is not held by a receiving actor;
    // the key then falls back to the outer actor, the process itself.
    if (idScopeInfo != null && idScopeInfo.getLevel() >= 0) {
      return idScopeInfo.getDataProtocolKey();
    }
    return EPExBindingsUtil.generateDataProtocolKeyOuterActor(bindings.getOuterActorRuntimeUuid().toString(),
        eventConfigId);
  }
}
