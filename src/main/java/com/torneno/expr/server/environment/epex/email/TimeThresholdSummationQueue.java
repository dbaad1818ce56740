package com.torneno.expr.server.environment.epex.email;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Sums per-group counts over a sliding time window. latestCounts is kept in step with the records
 * still in latestQueue.
 */
public class TimeThresholdSummationQueue<K, V> {

  /**
   * Records are kept in insertion order, and pruning stops at the first record that has not
   * expired. Adding with decreasing evalTime leaves expired records queued behind newer ones.
   */
  private final Queue<TimedRecord<V>> latestQueue = new LinkedList<>();
  /**
   * Per group key, this holds the sum of countFunction over queued records. Keys whose sum drops
   * below 1 are removed.
   */
  private final Map<K, Integer> latestCounts = new HashMap<>();
  private final Function<V, K> groupKeyFunction;
  private final Function<V, Integer> countFunction;
  /**
   * Window and threshold are read on every evaluation, so configuration changes apply without
   * rebuilding the queue.
   */
  private final Supplier<Duration> thresholdWindow;
  private final IntSupplier thresholdCountInclusive;

  TimeThresholdSummationQueue(
      Supplier<Duration> thresholdWindow,
      IntSupplier thresholdCountInclusive,
      Function<V, K> groupKeyFunction,
      Function<V, Integer> countFunction
  ) {
    this.groupKeyFunction = groupKeyFunction;
    this.countFunction = countFunction;
    this.thresholdWindow = thresholdWindow;
    this.thresholdCountInclusive = thresholdCountInclusive;
  }

  /**
   * Adds a value to the queue and returns true if it's over the threshold, or false otherwise.
   * @return whether the record being added means the count is over threshold
   */
  public boolean add(V value, Instant evalTime){
    // groupKeyFunction is applied again for the lookup, store and check, so it must return the
    // same key for the same value.
    latestQueue.add(new TimedRecord<>(evalTime, value));
    int count = latestCounts.getOrDefault(groupKeyFunction.apply(value), 0);
    count += countFunction.apply(value);
    latestCounts.put(groupKeyFunction.apply(value), count);
    // Pruning uses the same evalTime, so the record just added stays as long as the window is not
    // negative.
    return isOverThreshold(groupKeyFunction.apply(value), evalTime);
  }

  /**
   * @param groupKey key of the group to check
   * @param evalTime time to evaluate whether the group is over the threshold
   * @return whether the group is considered over the threshold
   */
  public boolean isOverThreshold(K groupKey, Instant evalTime) {
    removeRecordsPastWindow(evalTime);
    // Inclusive: a threshold of 3 with a count of 3 returns true.
    return getCount(groupKey, evalTime) >= thresholdCountInclusive.getAsInt();
  }

  /**
   * Gets the number of records for a given group
   * @param groupKey key of the group to get
   * @param evalTime time to evaluate the count at
   * @return the count for the group
   */
  public int getCount(K groupKey, Instant evalTime){
    removeRecordsPastWindow(evalTime);
    return latestCounts.getOrDefault(groupKey, 0);
  }

  private void removeRecordsPastWindow(Instant evalTime) {
    // A record expires only when strictly before evalTime minus the window. With a 10-minute
    // window at 12:10, a record at 12:00 stays and one at 11:59:59 is removed.
    while (
        latestQueue.peek() != null &&
        latestQueue.peek().received.isBefore(evalTime.minus(thresholdWindow.get()))
    ){
      V value = latestQueue.remove().value;
      K groupKey = groupKeyFunction.apply(value);
      int count = latestCounts.getOrDefault(groupKey, 0);
      count -= countFunction.apply(value);
      // Dropping sums below 1 keeps no zero or negative entries in the map. getCount then reports
      // 0 for such a group.
      if (count < 1){
        latestCounts.remove(groupKey);
      } else {
        latestCounts.put(groupKey, count);
      }
    }
  }

  /**
   * Clears the queue
   */
  public void clear(){
    latestCounts.clear();
    latestQueue.clear();
  }

  private record TimedRecord<V>(Instant received, V value) { }

}
