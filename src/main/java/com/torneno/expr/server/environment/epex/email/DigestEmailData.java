/*
 * Accumulates the errors for one process model until they are emailed as a digest. It holds a
 * total count of errored process instances, a map of per-node error counts, and defer-mode
 * timestamps. A digest is built empty, from a first aggregation, or through the Builder. Later
 * aggregations are merged into it with updateDigestDataWithNewAggregation. startDeferMode marks
 * the point where delivery starts being postponed. Equality and hashing look only at the UUID, the
 * map and the total, so the defer fields never affect them.
 */
package com.torneno.expr.server.environment.epex.email;

import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * A representation of data to be reported to users in an email digest. Keeps track of historical breakdowns of errors
 * that haven't been reported because they have been batched into the future.
 */
public class DigestEmailData {
  private final String processModelUuid;
  private final NodeErrorAggregationMap nodeErrorAggregationMap;
  /**
   * Sum of errored process instances across every aggregation merged in. This can differ from the
   * per-node counts in the map, which are summed separately.
   */
  private int totalErrorCount;
  private boolean isStartOfDeferMode;
  /**
   * All three defer instants stay null until startDeferMode, a setter or the Builder sets them.
   */
  private Instant intendedDeferFrom;
  private Instant actualDeferFromExclusive;
  private Instant actualDeferUntil;

  public DigestEmailData(String processModelUuid) {
    this(processModelUuid, new NodeErrorAggregationMap(), 0);
  }

  /**
   * The initial total comes from the aggregation's errored instance count, and its map is wrapped
   * in a new NodeErrorAggregationMap. Unlike the merge method, this does not skip an aggregation
   * whose count is zero.
   */
  public DigestEmailData(ProcessHistoryAggregation aggregationMessage) {
    this(
        aggregationMessage.getProcessModelUuid(),
        new NodeErrorAggregationMap(aggregationMessage.getNodeErrorAggregationMap()),
        aggregationMessage.getErroredProcessInstances()
    );
  }

  private DigestEmailData(
      String processModelUuid, NodeErrorAggregationMap nodeErrorAggregationMap, int totalErrorCount
  ) {
    this.processModelUuid = processModelUuid;
    this.nodeErrorAggregationMap = nodeErrorAggregationMap;
    this.totalErrorCount = totalErrorCount;
    this.isStartOfDeferMode = false; // Default to a neutral mode
    this.intendedDeferFrom = null; // Null for not in Defer Mode
    this.actualDeferFromExclusive = null; // null value for not in Defer Mode
    this.actualDeferUntil = null; // null value for not in Defer Mode
  }

  public String getProcessModelUuid() {
    return processModelUuid;
  }

  /**
   * Returns the internal map itself, not a copy. Changes made through it alter this digest and its
   * equals/hashCode.
   */
  public Map<ErrorAggregationKey, ErrorAggregationValue> getNodeErrorAggregationMap() {
    return nodeErrorAggregationMap;
  }

  /**
   * Returns the node error aggregation map eligible for email to a user.
   *
   * @see NodeErrorAggregationMap#getMapForEmail()
   */
  public Map<ErrorAggregationKey, ErrorAggregationValue> getNodeErrorAggregationMapForEmail() {
    return nodeErrorAggregationMap.getMapForEmail();
  }

  /**
   * Counts distinct keys, not errors: two keys with counts 4 and 7 give 2.
   */
  public int getDistinctSampleErrorCount() {
    return nodeErrorAggregationMap.size();
  }

  /**
   * Null or zero-count aggregations are dropped whole, including any map entries they carry.
   */
  public void updateDigestDataWithNewAggregation(ProcessHistoryAggregation aggregationToAdd) {
    if (aggregationToAdd == null || aggregationToAdd.getErroredProcessInstances() == 0) {
      return; // Not eligible for error count updates
    }

    // Update the total count
    addToTotalErrorCount(aggregationToAdd.getErroredProcessInstances());

    // Update the NodeErrorAggregationMap
    aggregationToAdd.getNodeErrorAggregationMap().forEach((key, value) -> {
      final ErrorAggregationValue existingValue = nodeErrorAggregationMap.get(key);
      if (existingValue != null) {
        // Same key: counts add, so an existing 3 plus an incoming 2 leaves that value at 5.
        existingValue.addToErrorCount(value.getErrorCount());
      } else {
        // A new key stores the incoming value object as is. Later merges for that key mutate that
        // same object.
        nodeErrorAggregationMap.put(key, value);
      }
    });
  }

  private void addToTotalErrorCount(int errorsToAdd) {
    totalErrorCount += errorsToAdd;
  }

  public int getTotalErrorCount() {
    return totalErrorCount;
  }

  /**
   * From, from-exclusive and until all start equal to startTime; callers widen the window later
   * through the setters.
   */
  public void startDeferMode(Instant startTime) {
    this.isStartOfDeferMode = true; // Entering defer mode
    this.intendedDeferFrom = startTime;
    this.actualDeferFromExclusive = startTime;
    this.actualDeferUntil = startTime;
  }

  /**
   * Once set, this flag is not cleared by anything in this class.
   */
  public boolean isStartOfDeferMode() {
    return isStartOfDeferMode;
  }

  /**
   * Defer mode depends only on intendedDeferFrom being non-null, not on isStartOfDeferMode.
   * Setting intendedDeferFrom to null therefore ends it.
   */
  public boolean isInDeferMode() {
    return this.intendedDeferFrom != null;
  }

  public Instant getActualDeferFromExclusive() {
    return actualDeferFromExclusive;
  }

  public void setActualDeferFromExclusive(Instant actualDeferFromExclusive) {
    this.actualDeferFromExclusive = actualDeferFromExclusive;
  }

  public Instant getIntendedDeferFrom() {
    return intendedDeferFrom;
  }

  public void setIntendedDeferFrom(Instant intendedDeferFrom) {
    this.intendedDeferFrom = intendedDeferFrom;
  }

  public Instant getActualDeferUntil() {
    return actualDeferUntil;
  }

  public void setActualDeferUntil(Instant actualDeferUntil) {
    this.actualDeferUntil = actualDeferUntil;
  }

  /**
   * Digests that differ only in defer flags or timestamps compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DigestEmailData that = (DigestEmailData) o;
    return Objects.equals(processModelUuid, that.processModelUuid) &&
        Objects.equals(nodeErrorAggregationMap, that.nodeErrorAggregationMap) &&
        Objects.equals(totalErrorCount, that.totalErrorCount);
  }

  @Override
  public int hashCode() {
    return Objects.hash(processModelUuid, nodeErrorAggregationMap, totalErrorCount);
  }

  public static Builder builder(String processModelUuid) {
    return builder(processModelUuid, 0);
  }

  /**
   * The builder starts with an empty map. Calling aggMap replaces it, discarding any earlier
   * putInAggMap entries, so call aggMap first.
   */
  public static Builder builder(String processModelUuid, int totalErrorCount) {
    Builder build = new Builder();
    build.processModelUuid = processModelUuid;
    build.nodeErrorAggregationMap = new NodeErrorAggregationMap();
    build.totalErrorCount = totalErrorCount;
    return build;
  }

  public static final class Builder {
    private String processModelUuid;
    private NodeErrorAggregationMap nodeErrorAggregationMap;
    private int totalErrorCount;
    private boolean isStartOfDeferMode;
    private Instant intendedDeferFrom;
    private Instant actualDeferFromExclusive;
    private Instant actualDeferUntil;

    private Builder() {}

    public Builder putInAggMap(ErrorAggregationKey key, ErrorAggregationValue value) {
      this.nodeErrorAggregationMap.put(key, value);
      return this;
    }

    public Builder aggMap(Map<ErrorAggregationKey, ErrorAggregationValue> newMap) {
      this.nodeErrorAggregationMap = new NodeErrorAggregationMap(newMap);
      return this;
    }

    public Builder totalErrorCount(int newTotalErrorCount) {
      this.totalErrorCount = newTotalErrorCount;
      return this;
    }

    public Builder isStartOfDeferMode(boolean isStartOfDeferMode) {
      this.isStartOfDeferMode = isStartOfDeferMode;
      return this;
    }

    public Builder intendedDeferFrom(Instant intendedDeferFrom) {
      this.intendedDeferFrom = intendedDeferFrom;
      return this;
    }

    public Builder actualDeferFromExclusive(Instant actualDeferFromExclusive) {
      this.actualDeferFromExclusive = actualDeferFromExclusive;
      return this;
    }

    public Builder actualDeferUntil(Instant actualDeferUntil) {
      this.actualDeferUntil = actualDeferUntil;
      return this;
    }

    /**
     * The built digest receives the builder's map object. Further putInAggMap calls on the same
     * builder also change the already built digest.
     */
    public DigestEmailData build() {
      // using private constructor since not all fields are mandatory
      DigestEmailData digest = new DigestEmailData(processModelUuid, nodeErrorAggregationMap, totalErrorCount);
      digest.isStartOfDeferMode = this.isStartOfDeferMode;
      digest.intendedDeferFrom = this.intendedDeferFrom;
      digest.actualDeferFromExclusive = this.actualDeferFromExclusive;
      digest.actualDeferUntil = this.actualDeferUntil;
      return digest;
    }
  }
}
