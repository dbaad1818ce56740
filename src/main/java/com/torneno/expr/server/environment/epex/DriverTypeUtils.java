package com.torneno.expr.server.environment.epex;

import java.util.Optional;
import java.util.stream.Stream;

/** Reads driver types from their names. */
public final class DriverTypeUtils {
  private DriverTypeUtils() {}

  /** The primary or secondary driver type of the name, ignoring case, if there is one. */
  public static Optional<DriverType> fromOptionalDataPersistenceLayerName(String name) {
    // Primary types come first, so a name in both enums would resolve to the primary type; a null
    // name matches none.
    return Stream.concat(Stream.of(PrimaryDriverType.values()), Stream.of(SecondaryDriverType.values()))
        .filter(t -> t.getName().equalsIgnoreCase(name))
        .map(DriverType.class::cast)
        .findFirst();
  }
}
