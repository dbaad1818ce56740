package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Default implementation for DriverOperation. This class stores the following:
 * - The operation (e.g. select, upsert.)
 * - The operation type (e.g. string, integer, record)
 * - The underlying value in internal Appian representation
 * - The annotations for the operation.
 */
public class DefaultDriverOperation<T> implements DriverOperation<T> {

  private final DriverOperationType op;
  private final Integer atomicCounter;
  private final AnnotationList annotationList;
  private final Type<T> type;
  private final Value<Variant> appianValue;
  private boolean isResolved;

  /**
   * Deletes must go through forDelete, which wraps the previously cached operation in a
   * DriverDeleteOperation. A default operation never carries DELETE.
   */
  protected DefaultDriverOperation(DriverOperationType op, Type<T> type, T value, AnnotationList annotationList, Integer atomicCounter) {
    if (op == DriverOperationType.DELETE) {
      throw new IllegalArgumentException("Delete operations should construct DriverDeleteOperation");
    }
    this.op = op;
    this.type = type;
    // The value is converted once, here. A null value stores no variant, so getValue yields a box
    // of null, getStringValue returns null and the memory weight is 0.
    this.appianValue = value == null ? null : DriverJsonValueTransformer.toVariant(type.valueOf(value));
    this.annotationList = annotationList;
    this.atomicCounter = atomicCounter;
    this.isResolved = false;
  }

  /**
   * Used for inserting or selecting values that are read from the driver.  This is not used for deletes.
   * @param op operation with which this was stored/loaded against the driver.
   */
  @NotNull
  @Contract("_, _, _, _ -> new")
  public static <T> DefaultDriverOperation forInsertAndSelect(
          DriverOperationType op,
          Type type,
          T value,
          AnnotationList annotationList
  ) {
    // A null atomicCounter marks this as an ordinary value rather than a counter.
    return new DefaultDriverOperation<>(op, type, value, annotationList, null);
  }

  /**
   * Used for an atomic counter value.
   * @param op operation with which this was stored/loaded against the driver.
   */
  @NotNull
  @Contract("_, _ -> new")
  public static DefaultDriverOperation forAtomicCounterInsert(
          DriverOperationType op,
          int atomicCounter
  ){
    // A counter carries no value. It is typed INTEGER with an empty annotation list, and its
    // memory weight is always 0.
    return new DefaultDriverOperation<>(op, Type.INTEGER, null, AnnotationList.valueOf(), atomicCounter);
  }

  /**
   * Used for deleting a value from the driver; an existing delete operation is returned as is.
   */
  @NotNull
  @Contract("_, _ -> new")
  public static DriverOperation<?> forDelete(
      DeleteConfig deleteConfig,
      DriverOperation<?> cachedValue) {
    // An existing delete is returned unchanged. This keeps a repeated delete from wrapping one
    // delete inside another, and the original cached value stays reachable.
    if (cachedValue != null && cachedValue.getOpType() == DriverOperationType.DELETE) {
      return cachedValue;
    }
    return new DriverDeleteOperation<>(deleteConfig, cachedValue);
  }

  @Override
  public Integer getAtomicCounterValue() {
    return atomicCounter;
  }

  @Override
  public DriverOperationType getOpType() {
    return op;
  }

  @Override
  public Box<T> getValue(Type<T> type) {
    // The stored variant is converted on every call, using the caller's type rather than the
    // stored one.
    return Box.<T>of(appianValue == null ? null : DriverJsonValueTransformer.<T>fromJson(type, appianValue.getValue()));
  }

  @Override
  public String getStringValue() {
    return appianValue == null ? null : DriverJsonValueTransformer.fromVariantToJson(appianValue);
  }

  @Override
  public Type<T> getType() {
    return type;
  }

  @Override
  public boolean isResolved() {
    return isResolved;
  }

  @Override
  public void markAsResolved() {
    // This flag only moves from false to true. Nothing here resets it.
    this.isResolved = true;
  }

  @Override
  public AnnotationList getAnnotationList() {
    return annotationList;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("OPERATION: " + op.toString() + "\n");
    String value = appianValue == null ? null : appianValue.toString();
    stringBuilder.append("VALUE: " + value + "\n");
    return stringBuilder.toString();
  }

  @Override
  public long getMemoryWeight() {
    // Only the value is weighed. The counter and annotations add nothing.
    return this.appianValue == null ? 0 : this.appianValue.getMemoryWeight();
  }
}
