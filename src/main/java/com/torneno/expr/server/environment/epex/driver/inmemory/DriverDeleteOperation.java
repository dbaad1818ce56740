package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A delete layered over whatever operation was cached for the key, if any. Most getters delegate
 * to that earlier operation so its value, type and weight stay visible.
 */
public class DriverDeleteOperation<T> implements DriverOperation<T> {

  private final DeleteConfig deleteConfig;
  private final DriverOperation<T> cachedValue;
  private boolean isResolved;

  DriverDeleteOperation(DeleteConfig deleteConfig, @Nullable DriverOperation<T> cachedValue) {
    // A delete config is required. The cached operation is optional.
    this.deleteConfig = Objects.requireNonNull(deleteConfig);
    this.cachedValue = cachedValue; // May be null if no ops currently stored
    this.isResolved = false;
  }

  public DeleteConfig getDeleteConfig() {
    return deleteConfig;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("deleteConfig", deleteConfig)
        .add("cachedValue", cachedValue)
        .toString();
  }

  /**
   * Gets whether an existing value was present in the cache
   * @return true if the cache has an existing value record on the key
   */
  public boolean existedInCache() {
    return cachedValue != null;
  }

  @Override
  @Nullable
  public Integer getAtomicCounterValue() {
    // A delete holds no counter of its own. The prior counter is available through
    // getCachedAtomicCounterValue.
    return null;
  }

  @Nullable
  public Integer getCachedAtomicCounterValue() {
    return cachedValue != null ? cachedValue.getAtomicCounterValue() : null;
  }

  @Override
  public DriverOperationType getOpType() {
    return DriverOperationType.DELETE;
  }

  /**
   * Gets the operation type of the cached value, if any
   * @return null if no existing cache value, otherwise the cached value operation
   */
  @Nullable
  public DriverOperationType getCachedOpType() {
    return cachedValue != null ? cachedValue.getOpType() : null;
  }

  @Override
  @Nullable
  public Box<T> getValue(Type<T> type) {
    // deleted value should always be null
    if (deleteConfig.isDeleted()) {
      return null;
    }

    return cachedValue != null ? cachedValue.getValue(type) : null;
  }

  /**
   * Gets the value of the cached value
   * @return null if no existing cache value, otherwise the cached value's value
   */
  @Nullable
  public Box<T> getCachedValue(Type<T> type) {
    return cachedValue != null ? cachedValue.getValue(type) : null;
  }

  @Override
  public String getStringValue() {
    // This ignores isDeleted and still reports the cached value's string.
    return cachedValue != null ? cachedValue.getStringValue() : null;
  }

  @Override
  public Type<T> getType() {
    return cachedValue != null ? cachedValue.getType() : null;
  }

  @Override
  public boolean isResolved() {
    return isResolved;
  }

  @Override
  public void markAsResolved() {
    this.isResolved = true;
  }

  /**
   * Gets whether the cached value of the key has been resolved
   * @return true if the cached value has been resolved
   */
  public boolean isCachedValueResolved() {
    if (cachedValue == null) {
      // No cached value counts as resolved.
      return true;
    }
    return cachedValue.isResolved();
  }

  /**
   * Gets the annotation list of the cached value, if any
   * @return null if no existing cache value, otherwise the cached value's annotation list
   */
  @Nullable
  @Override
  public AnnotationList getAnnotationList() {
    return cachedValue != null ? cachedValue.getAnnotationList() : null;
  }

  @Override
  public long getMemoryWeight() {
    /**
     * If we are deleting a binding not present in the cache entirely, we return zero
     * If there was previously something in the cache for this key, we return the
     * memory weight of the value that was previously in the cache
     */
    return this.cachedValue != null ? cachedValue.getMemoryWeight() : 0L;
  }
}
