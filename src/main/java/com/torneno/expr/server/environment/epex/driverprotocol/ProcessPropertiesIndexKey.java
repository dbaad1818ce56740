package com.torneno.expr.server.environment.epex.driverprotocol;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;

import java.time.Instant;
import java.util.UUID;

/**
 * What a process is found by in searches: its model (outer definition), its uuid (outer runtime),
 * whether it has errors, its derived state and its start time.
 */
public record ProcessPropertiesIndexKey(UUID outerDefinitionUUID, UUID outerRuntimeUUID, boolean hasErrors,
    String derivedState, Instant time) {

  /** The key of a process of the model (its outer definition uuid) in the state, its derived state the state's name. */
  public ProcessPropertiesIndexKey(String outerDefinitionUuid, UUID outerRuntimeUUID, boolean hasErrors,
      ProcessState state, Instant time) {
    // UUID.fromString throws IllegalArgumentException when the definition uuid string is
    // malformed.
    this(UUID.fromString(outerDefinitionUuid), outerRuntimeUUID, hasErrors, state.toString(), time);
  }

  /** The bytes the index key takes when written. */
  public long sizeInBytes() {
    // The empty string makes the first + a string concatenation, since two UUIDs cannot be added.
    // The byte count covers the two uuids, the state and the time, plus one byte; hasErrors is not
    // part of the string.
    return AbstractDataProtocol.getNumBytes(outerDefinitionUUID + "" + outerRuntimeUUID + derivedState + time) + 1;
  }
}
