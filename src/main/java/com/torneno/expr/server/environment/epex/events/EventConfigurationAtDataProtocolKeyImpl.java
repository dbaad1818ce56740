/*
 * Extends the base event configuration with a data protocol key and an event configuration id,
 * both stored as given without checks. The key joins the inherited type, map and trigger in
 * equality and hashing. The id only appears in the string form.
 */
package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;

import java.util.Objects;
import java.util.Optional;

public class EventConfigurationAtDataProtocolKeyImpl extends EventConfigurationImpl implements EventConfigurationAtDataProtocolKey {

  private final DataProtocolKey dataProtocolKey;
  private final Id eventConfigId;


  /**
   * Type, trigger and partition are validated in the superclass constructor. A null partition
   * Optional, or a null trigger on a non-FILTERED type, fails there before the key and id are
   * stored.
   */
  public EventConfigurationAtDataProtocolKeyImpl(
      EventType type,
      ImmutableDictionary eventTypeMap,
      ActorRequestEvaluable triggerActorRequestEvaluable,
      Optional<Integer> partition,
      DataProtocolKey dataProtocolKey,
      Id eventConfigId,
      ActorRequestEvaluableContinuationFactory continuationFactory
  ) {
    super(type, eventTypeMap, triggerActorRequestEvaluable, partition, continuationFactory);
    this.dataProtocolKey = dataProtocolKey;
    this.eventConfigId = eventConfigId;
  }

  @Override
  public DataProtocolKey getDataProtocolKey() {
    return dataProtocolKey;
  }

  public Id getEventConfigId() {
    return eventConfigId;
  }

  @Override
  public String toString() {
    String superString = super.toString();
    // With a null key the text is exactly the base form, so the id is left out as well.
    if (dataProtocolKey != null) {
      return superString + " @ key " + dataProtocolKey + " @ id " + eventConfigId;
    }
    return superString;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Requiring the exact class keeps subclasses, such as the triggered keyed variant, from
    // comparing equal to a plain keyed configuration.
    if (getClass() != o.getClass()) {
      return false;
    }
    EventConfigurationAtDataProtocolKey other = (EventConfigurationAtDataProtocolKey) o;
    return super.equals(o) && Objects.equals(getDataProtocolKey(), other.getDataProtocolKey());
  }

  @Override
  public int hashCode() {
    // Uses only type and key. Objects that are equal under equals share both, so their hashes
    // agree even though map and trigger are left out.
    return Objects.hash(getType(), getDataProtocolKey());
  }
}
