package com.torneno.expr.server.environment.epex.email;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A map representing the node error aggregations for a summary email.
 * Used for managing the size of this object.
 */
public class NodeErrorAggregationMap extends LinkedHashMap<ErrorAggregationKey, ErrorAggregationValue> {

  /**
   * Both limits are read from configuration per instance. Field initializers run only after the
   * super constructor returns, so entries copied in by super(map) are added before either limit is
   * set.
   */
  private final int maxNodeErrorsToStore = ((EmailServiceConfiguration) ConfigurationFactory.getConfiguration(EmailServiceConfiguration.class))
      .getMaxDistinctNodeErrorsToStore();

  private final int maxNodeErrorsToSend = ((EmailServiceConfiguration) ConfigurationFactory.getConfiguration(EmailServiceConfiguration.class))
      .getMaxDistinctNodeErrorsToSend();

  /**
   * Creates an empty {@code NodeErrorAggregationMap}
   */
  public NodeErrorAggregationMap() {
    this(new LinkedHashMap<>());
  }

  /**
   * Creates a new {@code NodeErrorAggregationMap} with the specified error aggregations
   * @param nodeErrorAggregationMap The initial set of node error aggregations to store
   */
  public NodeErrorAggregationMap(Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorAggregationMap) {
    super(nodeErrorAggregationMap);
  }

  /**
   * Returns this {@code NodeErrorAggregationMap} if it is small enough, otherwise a copy with the number of errors
   * truncated.
   * @return This map or a copy of it with at most {@code maxNodeErrorsToSend} node types aggregated
   */
  public NodeErrorAggregationMap getMapForEmail(){
    // At or under the limit this same instance is returned, not a copy, so changes made through
    // the result also change this map.
    if (this.size() <= maxNodeErrorsToSend){
      return this;
    }
    // Entries are taken in insertion order, e.g. 30 entries with a send limit of 10 keep the first
    // 10 inserted. Keys are already distinct, so the merge function is never used. The copy is
    // built with the no-argument constructor, so its put also applies the store limit.
    return this.entrySet().stream()
        .limit(maxNodeErrorsToSend)
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            Map.Entry::getValue,
            (oldValue, newValue) -> oldValue,
            NodeErrorAggregationMap::new
        ));
  }

  /**
   * Associates the specified value with the specified key in this map. If the map previously contained a mapping for
   * the key, the old value is replaced by the specified value. If this map already holds its maximum number of
   * entries, this method is a noop and returns null.
   * @param key key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   * @return the previous value associated with key, or null if there was no mapping for key
   */
  @Override
  public ErrorAggregationValue put(ErrorAggregationKey key, ErrorAggregationValue value) {
    // The size check comes before super.put, so once the map is full, replacing the value of an
    // existing key is also dropped. The null result then cannot be told apart from a new key's.
    return this.size() < maxNodeErrorsToStore ? super.put(key, value) : null;
  }
}
