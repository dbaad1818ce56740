package com.torneno.core.data;

import java.util.UUID;

/** Makes actors: new ones with a random uuid, or those of a uuid or of an object of the engine. */
public final class ActorFactory {
  private ActorFactory() {}

  public static Actor newActor() {
    return new Actor(UUID.randomUUID());
  }

  public static Actor fromUuid(String uuid) {
    return new Actor(UUID.fromString(uuid));
  }

  /**
   * The uuid that stands for the engine's object of the type and id: the same for the same pair, a version 3
   * uuid holding the type in its high bits and the id in its low bits (which {@link Actor#getKProcessId} reads).
   */
  public static UUID uuidFromLongType(Long type, Long id) {
    // Shifting by 16 leaves bits 12 to 15 for the version nibble 3. For example, type 2 gives high
    // bits 0x23000. Bits of the type above its low 48 are lost.
    return new UUID((type << 16) | 0x3000L, id);
  }
}
