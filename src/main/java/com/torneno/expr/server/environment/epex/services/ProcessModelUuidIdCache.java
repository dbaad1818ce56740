package com.torneno.expr.server.environment.epex.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The ids of process engine process models by their uuids, as actor requests found them. */
public class ProcessModelUuidIdCache {
  /**
   * Concurrent map, since requests on several threads may fill and read it at once.
   */
  private final Map<String, Long> idsByUuid = new ConcurrentHashMap<>();

  /** The id of the process model of the uuid, or null when none is known. */
  public Long get(String processModelUuid) {
    return processModelUuid == null ? null : idsByUuid.get(processModelUuid);
  }

  public void put(String processModelUuid, Long processModelId) {
    // A null uuid or id is dropped, since ConcurrentHashMap accepts no null keys or values.
    if (processModelUuid != null && processModelId != null) {
      idsByUuid.put(processModelUuid, processModelId);
    }
  }
}
