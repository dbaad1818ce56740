package com.torneno.expr.server.environment.epex.logging;

import java.util.Optional;
import java.util.UUID;

/**
 * Writes an object for a non-sensitive log line: its class's simple name and the fields added,
 * {@code Name{field=value, ...}}; a value meant to be a uuid shows only when it is one.
 */
public final class EPExToStringHelper {
  /**
   * Shown instead of any text that does not parse as a uuid, so that text never reaches the log.
   */
  private static final String NOT_A_UUID = "not_a_uuid";

  private final StringBuilder fields = new StringBuilder();
  private final String name;

  private EPExToStringHelper(String name) {
    this.name = name;
  }

  public static EPExToStringHelper toStringHelper(Object object) {
    return new EPExToStringHelper(object == null ? "null" : object.getClass().getSimpleName());
  }

  /** The uuid, "null" when there is none, or a marker when the text is not a uuid. */
  public static String formatUuidOrNull(String uuid) {
    if (uuid == null) {
      return "null";
    }
    try {
      // Returns the uuid as UUID renders it, not the input text as given.
      return UUID.fromString(uuid).toString();
    } catch (IllegalArgumentException e) {
      return NOT_A_UUID;
    }
  }

  public EPExToStringHelper add(EPExNonSensitiveField field, Object value) {
    // The separator goes before every field but the first, e.g. {a=1, b=2}.
    if (fields.length() > 0) {
      fields.append(", ");
    }
    fields.append(field.getFieldName()).append('=').append(value);
    return this;
  }

  public EPExToStringHelper addUuid(EPExNonSensitiveField field, String uuid) {
    return add(field, formatUuidOrNull(uuid));
  }

  public EPExToStringHelper addUuid(EPExNonSensitiveField field, Optional<String> uuid) {
    // An empty Optional logs as "null".
    return addUuid(field, uuid.orElse(null));
  }

  @Override
  public String toString() {
    return name + "{" + fields + "}";
  }
}
