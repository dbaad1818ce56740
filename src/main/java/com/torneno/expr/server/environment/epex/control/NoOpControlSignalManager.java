/*
 * A ControlSignalManager that stores nothing and reports no signals: every getter returns an empty
 * Optional or empty set. broadcast, stopBroadcast and addListener do nothing, so registered
 * listeners never receive onSignal. Instances come from ControlSignalManagerImpl.createNoOp.
 */
package com.torneno.expr.server.environment.epex.control;

import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

record NoOpControlSignalManager() implements ControlSignalManager {
  @Override
  public Optional<ControlSignal> getSystemSignal(ControlDomain domain) {
    return Optional.empty();
  }

  @Override
  public Optional<ControlSignal> getProcessSignal(ControlDomain domain) {
    return Optional.empty();
  }

  @Override
  public Set<ControlSignal> getBulkSignals(ControlDomain domain) {
    return Collections.emptySet();
  }

  @Override
  public Optional<ControlSignal> getBulkSignal(String controlFilterUuid) {
    return Optional.empty();
  }

  @Override
  public Set<ControlSignal> getAllBulkSignals() {
    return Set.of();
  }

  /**
   * Signals passed here are dropped, so a later lookup still finds nothing.
   */
  public void broadcast(Collection<ControlSignal> signal) {
  }

  @Override
  public void stopBroadcast(ControlDomain controlDomain) {
  }

  @Override
  public void stopBroadcast(ControlDomain controlDomain, DeleteConfig deleteConfig) {
  }

  @Override
  public void addListener(ControlSignalListener listener) {
 }
}
