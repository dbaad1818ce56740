package com.torneno.process;

import java.util.Map;

/** The uuids of the built-in (smart service) nodes, and the short names logs use for them. */
public final class BuiltInNodesUuid {
  private static final Map<String, String> ALIASES = Map.of();

  private BuiltInNodesUuid() {}

  /** The action's alias when the uuid is a built-in node's, else the uuid. */
  public static String actionAliasIfAvailable(String uuid) {
    // Null stays null; a uuid without an alias comes back unchanged.
    return uuid == null ? null : ALIASES.getOrDefault(uuid, uuid);
  }
}
