/*
 * Holds one set of process history totals for a process model uuid, aggregator id and time bucket,
 * plus a map of node errors. Values are gathered in the nested Builder and handed field by field
 * to the private constructor by build(). The error map is passed by reference, not copied, so the
 * built object shares it with its builder, and later puts on that builder also show in the built
 * object. Counts and durations that are never set stay zero, and unset identifiers stay null.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.expr.server.environment.epex.email.ErrorAggregationKey;
import com.torneno.expr.server.environment.epex.email.ErrorAggregationValue;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * An aggregation of process history data for process with a specific process model uuid,
 * time bucket, and aggregator
 */
public final class ProcessHistoryAggregation {

  private final String processModelUuid;
  private final String aggregatorId;
  private final Instant timeBucket;
  private final int startedProcessInstances;
  private final int completedProcessInstances;
  private final int requestedProcessInstances;
  private final int erroredProcessInstances;
  private final int nodesStarted;
  private final long totalProcessInstanceDurationMs;
  private final long totalProcessWaitDurationMs;
  /**
   * Maps a node definition and error message pair to an error count and the uuid of the last
   * process that hit it; never null after construction.
   */
  private final Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorAggregationMap;

  private ProcessHistoryAggregation(Builder builder) {
    this.processModelUuid = builder.processModelUuid;
    this.aggregatorId = builder.aggregatorId;
    this.timeBucket = builder.timeBucket;
    this.startedProcessInstances = builder.startedProcessInstances;
    this.completedProcessInstances = builder.completedProcessInstances;
    this.requestedProcessInstances = builder.requestedProcessInstances;
    this.erroredProcessInstances = builder.erroredProcessInstances;
    this.totalProcessInstanceDurationMs = builder.totalProcessInstanceDurationMs;
    this.totalProcessWaitDurationMs = builder.totalProcessWaitDurationMs;
    // Puts an empty map in place of null so getNodeErrorAggregationMap never returns null.
    this.nodeErrorAggregationMap = builder.nodeErrorAggregationMap == null ? new HashMap<>() : builder.nodeErrorAggregationMap;
    this.nodesStarted = builder.nodesStarted;
  }

  public String getProcessModelUuid() {
    return processModelUuid;
  }

  public String getAggregatorId() {
    return aggregatorId;
  }

  public Instant getTimeBucket() {
    return timeBucket;
  }

  public int getStartedProcessInstances() {
    return startedProcessInstances;
  }

  public int getCompletedProcessInstances() {
    return completedProcessInstances;
  }

  public int getRequestedProcessInstances() {
    return requestedProcessInstances;
  }

  public int getErroredProcessInstances() {
    return erroredProcessInstances;
  }

  public int getNodesStartedCount() {
    return nodesStarted;
  }

  public long getTotalProcessInstanceDurationMs() {
    return totalProcessInstanceDurationMs;
  }

  public long getTotalProcessWaitDurationMs() {
    return totalProcessWaitDurationMs;
  }

  /**
   * Returns the stored map itself, so changes a caller makes to it change this aggregation.
   */
  public Map<ErrorAggregationKey, ErrorAggregationValue> getNodeErrorAggregationMap() {
    return nodeErrorAggregationMap;
  }

  /**
   * @return true if the aggregation has no data to return, otherwise false
   */
  public boolean isEmpty() {
    // Adds the five counts. For example, started 2 with every other count 0 gives 2, so the
    // aggregation is not empty. The error map is not looked at, so an aggregation that holds only
    // error entries still counts as empty.
    int instanceCount = startedProcessInstances + completedProcessInstances + requestedProcessInstances +
      erroredProcessInstances + nodesStarted;
    // Both durations must also sum to zero; a bucket with no counts but 500 ms of wait time is not
    // empty.
    long durationSum = totalProcessInstanceDurationMs + totalProcessWaitDurationMs;
    return instanceCount == 0 && durationSum == 0L;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String processModelUuid;
    private String aggregatorId;
    private Instant timeBucket;
    private int startedProcessInstances;
    private int completedProcessInstances;
    private int requestedProcessInstances;
    private int erroredProcessInstances;
    private int nodesStarted;
    private long totalProcessInstanceDurationMs;
    private long totalProcessWaitDurationMs;
    /**
     * Starts non-null so the put methods can add entries without first setting a map.
     */
    private Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorAggregationMap = new HashMap<>();

    public ProcessHistoryAggregation build() {
      return new ProcessHistoryAggregation(this);
    }

    public Builder processModelUuid(String processModelUuid) {
      this.processModelUuid = processModelUuid;
      return this;
    }

    public Builder aggregatorId(String aggregatorId) {
      this.aggregatorId = aggregatorId;
      return this;
    }

    public Builder timeBucket(Instant timeBucket) {
      this.timeBucket = timeBucket;
      return this;
    }

    public Builder startedProcessInstances(int startedProcessInstances) {
      this.startedProcessInstances = startedProcessInstances;
      return this;
    }

    public Builder completedProcessInstances(int completedProcessInstances) {
      this.completedProcessInstances = completedProcessInstances;
      return this;
    }

    public Builder requestedProcessInstances(int requestedProcessInstances) {
      this.requestedProcessInstances = requestedProcessInstances;
      return this;
    }

    public Builder erroredProcessInstances(int erroredProcessInstances) {
      this.erroredProcessInstances = erroredProcessInstances;
      return this;
    }

    public Builder nodesStarted(int nodesStarted) {
      this.nodesStarted = nodesStarted;
      return this;
    }

    public Builder totalProcessInstanceDurationMs(long totalProcessInstanceDurationMs) {
      this.totalProcessInstanceDurationMs = totalProcessInstanceDurationMs;
      return this;
    }

    public Builder totalProcessWaitDurationMs(long totalProcessWaitDurationMs) {
      this.totalProcessWaitDurationMs = totalProcessWaitDurationMs;
      return this;
    }

    public Builder nodeErrorAggregationMap(Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorAggregationMap) {
      // Null becomes a fresh empty map, so later put calls never hit a null map.
      this.nodeErrorAggregationMap = nodeErrorAggregationMap == null ? new HashMap<>() : nodeErrorAggregationMap;
      return this;
    }

    /**
     * Wraps the four values with errAggKey and errAggVal. A second call with an equal key replaces
     * the earlier count and uuid instead of adding to them.
     */
    public Builder putInErrorAggregationMap(String nodeDefinition, String errorMessage, int errorCount, String lastProcessUuid) {
      this.nodeErrorAggregationMap.put(errAggKey(nodeDefinition, errorMessage),errAggVal(errorCount, lastProcessUuid));
      return this;
    }

    public Builder putInErrorAggregationMap(ErrorAggregationKey errorAggregationKey, ErrorAggregationValue errorAggregationValue) {
      // Stores into whichever map is current, so a later call to nodeErrorAggregationMap drops
      // entries put before it.
      this.nodeErrorAggregationMap.put(errorAggregationKey,errorAggregationValue);
      return this;
    }

    /**
     * Static so callers can build keys and values for the map outside a builder chain.
     */
    public static ErrorAggregationKey errAggKey(String nodeDefinition, String errorMessage) {
      return new ErrorAggregationKey(nodeDefinition, errorMessage);
    }

    public static ErrorAggregationValue errAggVal(int errorCount, String lastProcessUuid) {
      return new ErrorAggregationValue(errorCount, lastProcessUuid);
    }
  }
}
