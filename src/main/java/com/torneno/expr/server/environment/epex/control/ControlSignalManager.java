package com.torneno.expr.server.environment.epex.control;

import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/** Broadcasts control signals to the executors, reads the signals in force and stops them. */
public interface ControlSignalManager {
  /**
   * System and process lookups give at most one signal. Bulk lookups give sets, because one model
   * can have several filters.
   */
  Optional<ControlSignal> getSystemSignal(ControlDomain controlDomain);

  Optional<ControlSignal> getProcessSignal(ControlDomain controlDomain);

  /** The bulk signals of the domain's scope (a process model). */
  Set<ControlSignal> getBulkSignals(ControlDomain controlDomain);

  Optional<ControlSignal> getBulkSignal(String controlFilterUuid);

  Set<ControlSignal> getAllBulkSignals();

  void broadcast(Collection<ControlSignal> signals);

  default void broadcast(ControlSignal[] signals) {
    // Same effect as the collection form.
    broadcast(Arrays.asList(signals));
  }

  /**
   * Stops the domain's signals at once.
   */
  void stopBroadcast(ControlDomain controlDomain);

  /** Stops the domain's signals, at once or after the time the config gives. */
  void stopBroadcast(ControlDomain controlDomain, DeleteConfig deleteConfig);

  void addListener(ControlSignalListener listener);
}
