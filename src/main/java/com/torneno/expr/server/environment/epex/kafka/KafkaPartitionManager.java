package com.torneno.expr.server.environment.epex.kafka;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The poller's view of the main topic's partitions: those assigned to it, and those it must check
 * first. A partition newly assigned, or moved back to its committed offsets, is dirty: its side effect
 * log may hold side effects that a transaction wrote but did not finish, which must run before the
 * main topic's requests, and its main topic's requests may have been committed to the driver but not
 * to Kafka, so the first requests polled from it are checked for transaction markers.
 */
final class KafkaPartitionManager {
  private final Set<Integer> assignedPartitions = new HashSet<>();
  /**
   * Partitions whose side effect log must be read before their main topic requests run.
   */
  private final Set<Integer> sideEffectCheckPartitions = new HashSet<>();
  /**
   * Partitions whose first polled requests are checked for transaction markers.
   */
  private final Set<Integer> driverTransactionCheckPartitions = new HashSet<>();

  synchronized void assignPartitions(Collection<Integer> partitions) {
    assignedPartitions.addAll(partitions);
    // Every assigned partition starts dirty, so both checks are pending from the first poll.
    addDirtyPartitions(partitions);
  }

  /**
   * A removed partition also leaves both checks, so a later assignment starts them afresh.
   */
  synchronized void removePartitions(Collection<Integer> partitions) {
    assignedPartitions.removeAll(partitions);
    sideEffectCheckPartitions.removeAll(partitions);
    driverTransactionCheckPartitions.removeAll(partitions);
  }

  synchronized Set<Integer> getAssignedPartitions() {
    // A copy, so callers can iterate while rebalances change the set; every method is synchronized
    // on this object.
    return Set.copyOf(assignedPartitions);
  }

  /** Marks the partitions for a check of their side effect log and of their requests' transaction markers. */
  synchronized void addDirtyPartitions(Collection<Integer> partitions) {
    sideEffectCheckPartitions.addAll(partitions);
    driverTransactionCheckPartitions.addAll(partitions);
  }

  synchronized Set<Integer> getPartitionsToSideEffectCheck() {
    // A snapshot that callers cannot change and that does not follow later changes.
    return Collections.unmodifiableSet(new HashSet<>(sideEffectCheckPartitions));
  }

  synchronized boolean isCheckingSideEffectLog(int partition) {
    return sideEffectCheckPartitions.contains(partition);
  }

  synchronized boolean allSideEffectsProcessed() {
    return sideEffectCheckPartitions.isEmpty();
  }

  /** The side effect logs were read to their end: no partition needs the check any more. */
  synchronized void clearSideEffectChecks() {
    sideEffectCheckPartitions.clear();
  }

  synchronized boolean isCheckingDriverTransaction(int partition) {
    return driverTransactionCheckPartitions.contains(partition);
  }

  /** The partitions' first requests were polled (and checked): later ones need no check. */
  synchronized void removeDriverTransactionCheck(Set<Integer> partitions) {
    driverTransactionCheckPartitions.removeAll(partitions);
  }
}
