package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.portable.Value;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

/** Access to a process's own properties, kept under the process's (outer actor's) scope. */
public interface ProcessBindingsAccess {
  void setPartition(Integer partition);

  /** The Kafka partition of the process, or null when none is kept. */
  Integer getPartition();

  /**
   * The map holds a type id (as text) mapped to its evolved type id (an integer Value).
   */
  void setDataTypeEvolutionMap(Map<String, Value> map);

  Map<String, Value> getDataTypeEvolutionMap();

  void setProcessEnqueueTime(Timestamp enqueueTime);

  Timestamp getProcessEnqueueTime();

  /** The code of the process's state, or {@link Integer#MIN_VALUE} when it has none. */
  int getProcessStateCode();

  void setProcessStateCode(int state);

  /** The username of the process's initiator. */
  String getProcessInitiator();

  void setEndTime(Timestamp endTime);

  Timestamp getEndTime();

  /** Counts one more history event published for the process. */
  void incrementEventCount();

  /**
   * Overwrites the counter that incrementEventCount adds to.
   */
  void setEventCount(int count);

  int getEventCount();

  /** How many buckets the process's history events fall in. */
  int getEventBinCount();

  void setStartedForDebugging(boolean debugMode);

  boolean isStartedForDebugging();

  /** Sets the count of the process's active actors; returns it. */
  int setActiveCount(int count);

  /** Adds to the count of the process's active actors; returns the new count. */
  int addAndGetActiveCount(int count);

  /** Counts one more error of the process; returns the new count. */
  int incrementErrorCount();

  int getErrorCount();

  /** Records that the flow from the one node to the other was traversed. */
  void insertTraversedFlow(String flowStartUuid, String flowEndUuid);

  /**
   * Each of these stores an empty collection for the process, for insertTraversedFlow, node
   * statuses and recordBucketsForHistoryEvents to fill.
   */
  void initializeTraversedFlowsMap();

  void initializeNodeStatusesMap();

  void initializeHistoryEventBuckets();

  /**
   * Adds the buckets to those of the process whose uuid is given, which need not be this access's
   * process.
   */
  void recordBucketsForHistoryEvents(String processUuid, Set<Instant> bucketTimestamps);

  void setCanceledBy(String canceledByUserUuid);

  void setCanceledTime(Timestamp canceledTime);

  void setParentRuntimeUuid(String parentRuntimeUuid);

  Set<String> getBulkFilterAllowlist();

  void setBulkFilterAllowlist(Set<String> allowlist);

  /** Records a child process started by the node instance, synchronously or not. */
  void addChildRuntimeAndNodeUuids(String childProcessUuid, String nodeInitiatorRuntimeUuid, boolean isSync);

  /**
   * Writes an empty child uuid at the key addChildRuntimeAndNodeUuids uses for this node instance
   * and kind.
   */
  void addNodeInitiatorRuntimeUuidAndPlaceholderChildUuid(String nodeInitiatorRuntimeUuid, boolean isSync);

  void setIsSync(boolean isSync);

  void setParentNodeRuntimeUuid(String parentNodeRuntimeUuid);

  /** Indexes the process's properties for searches, when aggregation and search are enabled. */
  void indexProcessProperties();
}
