package com.torneno.expr.server.environment.epex.metadata;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * What happened in a process that a history event records. A record of the metadata topic carries its
 * event's types in the header {@code EVENT_TYPES}, by which the process event query service selects
 * events without reading them.
 */
public enum EPExHistoryEventType {
  PROCESS_REQUESTED,
  PROCESS_STARTED,
  NODE_STARTED,
  NODE_ENDED,
  SUBPROCESS_CALL,
  ERROR,
  PROCESS_COMPLETED_SUCCESSFULLY,
  PROCESS_ENDED,
  PROCESS_CANCELED;

  /** The header value of the types: their names, comma-separated, in UTF-8. */
  public static byte[] toByteArray(Collection<EPExHistoryEventType> eventTypes) {
    // Names are joined in the collection's iteration order with no spaces, e.g.
    // "PROCESS_STARTED,NODE_STARTED". An empty collection gives zero bytes. Renaming a constant
    // changes the header value that readers match on.
    return eventTypes.stream().map(Enum::name).collect(Collectors.joining(",")).getBytes(StandardCharsets.UTF_8);
  }
}
