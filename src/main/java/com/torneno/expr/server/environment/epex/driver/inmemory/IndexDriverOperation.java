/*
 * Carries a process-properties index key as a queued driver operation. Only its op type, resolved
 * flag and memory weight are usable; every value-related accessor throws
 * UnsupportedOperationException.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;

/**
 * Driver operation to alter Properties indexing
 */
public class IndexDriverOperation implements DriverOperation {

  private final ProcessPropertiesIndexKey indexKey;

  private boolean isResolved;

  public IndexDriverOperation(ProcessPropertiesIndexKey indexKey) {
    this.indexKey = indexKey;
    isResolved = false;
  }

  public ProcessPropertiesIndexKey getIndexKey(){
    return indexKey;
  }

  /**
   * Callers must check getOpType() for INDEX before asking for counters, values, types or
   * annotations.
   */
  @Override
  public Integer getAtomicCounterValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public DriverOperationType getOpType() {
    return DriverOperationType.INDEX;
  }

  @Override
  public Box getValue(Type type) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStringValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Type getType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isResolved() {
    return isResolved;
  }

  @Override
  public void markAsResolved() {
    isResolved = true;
  }

  @Override
  public AnnotationList getAnnotationList() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getMemoryWeight() {
    // The weight comes from the index key's own size, and the cache adds it to its weight metric
    // when the operation is put.
    return indexKey.sizeInBytes();
  }
}
