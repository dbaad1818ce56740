/*
 * Maps each actor annotation to the key written in source, and finds an annotation from a key
 * without regard to case.
 */
package com.torneno.core.expr.annotations;

/** The annotations that actor definitions, their parameters and statements carry. */
public enum ActorAnnotation {
  CLEANUP("cleanup"),
  CREATOR("creator"),
  DEFAULT("default"),
  DESIGNER("designer"),
  ENABLE_ACTOR_TIMEOUT("enableActorTimeout"),
  END("end"),
  EVENT_RECEIVER("eventReceiver"),
  FRIENDLY_NAME("friendlyName"),
  LOCAL("local"),
  LOG_CHANGES("logChanges"),
  LOOP_HEAD("loopHead"),
  NAME("name"),
  PROCESS("process"),
  RECURRING("recurring"),
  REQUIRED("required"),
  RUN_AS_DESIGNER("runAsDesigner"),
  SNAPSHOT("snapshot"),
  TASK("task"),
  TERMINATE("terminate"),
  TIMEZONE("timezone"),
  TIMEOUT("timeout"),
  TYPE("type"),
  VERSION("version");

  private final String key;

  ActorAnnotation(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /** The annotation of the key, ignoring case, or null. */
  public static ActorAnnotation ofKey(String key) {
    // A linear scan over all constants. A key that matches none, or a null key, for which
    // equalsIgnoreCase is false, returns null; "LOOPHEAD" finds LOOP_HEAD.
    for (ActorAnnotation a : values()) {
      if (a.key.equalsIgnoreCase(key)) {
        return a;
      }
    }
    return null;
  }
}
