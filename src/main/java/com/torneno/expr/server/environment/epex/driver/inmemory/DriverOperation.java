package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;

/**
 * An operation against the underlying driver, holding the stored value, its type and the resulting op.
 * The methods in this class mostly serve serialization/deserialization of the underlying value and type to the client.
 */
public interface DriverOperation<T> {

  /**
   * @return the local modified atomic integer value
   */
  Integer getAtomicCounterValue();

  /**
   * @return The underlying operation in the driver (select, upsert, delete, index)
   *
   */
  DriverOperationType getOpType();

  /**
   * @return the value saved or loaded from the driver, as the given type
   */
  Box<T> getValue(Type<T> type);

  /**
   * @return serialized value as stored on driver. Null if there is no value.
   */
  String getStringValue();

  /**
   * @return type as stored on driver. Null if there is no type.
   */
  Type<T> getType();

  /**
   * @return whether the operation has been resolved
   */
  boolean isResolved();

  /**
   * Marks the operation as resolved
   */
  void markAsResolved();
  /**
   * @return the annotation list of the value
   */
  AnnotationList getAnnotationList();

  /**
   * Returns size of a DriverOperation in bytes.
   *
   * @return size of DriverOperation in bytes
   */
  long getMemoryWeight();

}
