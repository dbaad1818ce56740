package com.torneno.expr.server.environment.epex.events;

/** The types of events that actors await, known in stored event configurations by their keys. */
public enum EventType {
  /** A timer: the event is triggered at a time, once or recurring. */
  TIMER("timer"),
  /** The end of the process: its actors are terminated. */
  TERMINATE("terminate"),
  /** An event filtered out, its condition not met: it triggers nothing. */
  FILTERED("filtered");

  /**
   * The key stored in configurations; changing it leaves stored configurations unreadable by
   * getEventType.
   */
  private final String typeKey;

  EventType(String typeKey) {
    this.typeKey = typeKey;
  }

  public String getTypeKey() {
    return typeKey;
  }

  /** The type of the key. */
  public static EventType getEventType(String typeKey) {
    for (EventType type : values()) {
      if (type.typeKey.equals(typeKey)) {
        return type;
      }
    }
    // An unknown or null key fails instead of defaulting, so a stored configuration is never read
    // as the wrong type.
    throw new IllegalArgumentException("Unknown event type [" + typeKey + "]");
  }
}
