package com.torneno.core.data;

import java.io.Serializable;
import java.util.Optional;
import java.util.UUID;

/** A running actor (a process or one of its node instances), known by its runtime uuid. */
public final class Actor implements Serializable {
  private static final long serialVersionUID = 1L;
  private final UUID uuid;

  Actor(UUID uuid) {
    this.uuid = uuid;
  }

  /** Whether the actor stands for a process of the process engine (its uuid made from the engine's id). */
  public boolean isKProcess() {
    // Version 3 is what uuidFromLongType sets; newActor's random uuids are version 4, so they
    // never count as the engine's.
    return uuid.version() == 3;
  }

  /** The id of the engine's object that the actor stands for, when it stands for one. */
  public Optional<Long> getKProcessId() {
    // The id fills the low 64 bits whole, so it comes back exactly as given to uuidFromLongType.
    return isKProcess() ? Optional.of(uuid.getLeastSignificantBits()) : Optional.empty();
  }

  public UUID getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    // Equal by uuid alone.
    return o instanceof Actor other && other.uuid.equals(uuid);
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }

  @Override
  public String toString() {
    return uuid.toString();
  }
}
