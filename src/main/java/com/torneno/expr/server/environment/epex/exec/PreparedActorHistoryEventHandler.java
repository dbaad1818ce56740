package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;

import java.util.List;

/** Publishes the history events of a process that an actor produced. */
public interface PreparedActorHistoryEventHandler {
  /**
   * The partition is boxed and may be null.
   */
  void emitHistoryEvents(List<EPExHistoryEvent> historyEvents, String processUuid, Integer partition,
      EPExBindings bindings);
}
