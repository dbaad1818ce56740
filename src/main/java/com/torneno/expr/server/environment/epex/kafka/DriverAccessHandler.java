package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;

import java.util.Set;

/** The driver accesses of a worker's partitions: one per root runtime (process tree) run on the partition. */
public interface DriverAccessHandler {
  /** The driver access of the root runtime on the partition, made on first use. */
  DriverAccess getDriverAccess(int partition, String rootRuntimeUuid) throws IllegalStateException;

  /** The root runtimes that have a driver access on the partition. */
  Set<String> getScopesOnPartition(int partition);
}
