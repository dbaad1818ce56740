package com.torneno.expr.server.environment.epex.control;

import com.torneno.autoscale.api.process.instance.ProcessState;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Selects the processes of a bulk control signal: by name, states, errors and start time range;
 * with who requested it, when, and the filter's own uuid.
 */
public record ControlFilter(Timestamp requestTime, String processName, List<ProcessState> states,
    Integer errorStateFilter, Timestamp startRange, Timestamp endRange, String requesterUuid, String filterUuid)
    implements Serializable, Comparable<ControlFilter> {

  /** A new uuid for a filter. */
  public static UUID getNewControlFilterUUID() {
    // A new random uuid on every call.
    return UUID.randomUUID();
  }

  /** Filters are ordered by their uuids, those without one first. */
  @Override
  public int compareTo(ControlFilter other) {
    // Orders by filterUuid alone. Filters with the same uuid compare as 0, while record equality
    // still compares every field.
    return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(filterUuid, other.filterUuid);
  }
}
