package com.torneno.suiteapi.applications;

import java.util.Set;

/** An application: a named collection of design objects, here by the ids of their types. */
public interface Application {
  Long getId();

  /**
   * The key that getApplicationByUuid looks the application up by.
   */
  String getUuid();

  /** The uuids of the application's objects of the type ({@code AppianTypeLong.*}). */
  Set<String> getObjectsByType(Long typeId);
}
