package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlSignal;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/** Where control signals are kept, for every executor to read. */
public interface SignalStore {
  void writeSignals(Collection<ControlSignal> signals);

  List<ControlSignal> getSignals();

  /**
   * Removes the domain's signals at once; removeSignalWithTTL removes them only after a given
   * time.
   */
  void removeSignal(ControlDomain controlDomain);

  /** Removes the domain's signals once the time has passed. */
  void removeSignalWithTTL(ControlDomain controlDomain, Timestamp ttlTime);
}
