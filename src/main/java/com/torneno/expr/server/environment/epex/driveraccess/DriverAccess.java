package com.torneno.expr.server.environment.epex.driveraccess;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.binding.IdScopeInfo;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Set;

/**
 * An actor's access to its process data: values read and written by key (a key with indices reads
 * or writes an item of the value stored at its root key), atomic counters, deletes and the index.
 */
public interface DriverAccess {
  <T> Value<T> selectValue(Type<T> declaredTypeOfRootKey, DataProtocolKey key);

  /** Applies the operator (such as {@code <<}) to the stored value and the right operand, and stores the result. */
  void updateValueByBinaryOperator(DataProtocolKey key, Type declaredTypeOfRootKey, Value rightOperand,
      AnnotationList annotationList, Lex.Token operator, Session session);

  /**
   * Assigns the value at the key; with indices, it replaces an item of the value stored at the
   * root key.
   */
  void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList);

  void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList,
      Session session);

  /**
   * Stores a new value at the key.
   */
  void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList);

  void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList,
      Session session);

  /** Deletes every key of the scope. */
  void deleteScopeAndChildren(String runtimeScopeUuid, DeleteConfig deleteConfig);

  /**
   * Deletes only the listed keys of the scope.
   */
  void deleteScope(String runtimeScopeUuid, List<IdScopeInfo> keysToDelete, DeleteConfig deleteConfig);

  void deleteKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig);

  /** The keys stored in the scope (and, for a caching access, those it holds), at most the count from the driver. */
  Set<DataProtocolKey> queryAllKeysInScope(String scope, int maxItemCount);

  /**
   * Adds the delta to the atomic counter and returns the counter's new value.
   */
  int addAndGet(DataProtocolKey key, int delta);

  /**
   * Sets the atomic counter to the value, replacing any count it held.
   */
  void setAtomicCounter(DataProtocolKey key, int value);

  /**
   * Records the main key under the search key so that searches can find the process.
   */
  void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey searchKey);

  /** Writes what the access holds to the driver; true when done. */
  boolean commitToDriver();

  void invalidateCache();

  /**
   * A null array and an empty array both mean the key has no indices, so it addresses the root
   * value.
   */
  default boolean emptyIndices(Value<?>[] indices) {
    return indices == null || indices.length == 0;
  }

  /** The left operand combined with the right one by the operator: {@code <<} appends to a list or text. */
  default Value applyBinaryOperator(Value leftOperand, Lex.Token operator, Value rightOperand, DataProtocolKey key,
      Session session) {
    // Only the concatenating assignment is supported; any other operator throws.
    if (operator != Lex.Token.ASSIGN_CONCAT) {
      throw new AutoscaledProcessRuntimeException("Cannot apply, operator unknown: " + operator + " on key " + key);
    }
    Type<?> type = leftOperand.getType();
    // For text, the right operand is cast to text and appended to the left operand.
    if (type == Type.STRING) {
      return Type.STRING.valueOf(leftOperand + Type.STRING.castStorage(rightOperand, session));
    }
    // Any other type is joined as a list: both operands are cast to the list type of the left
    // operand's type.
    Type<Object> listType = (Type<Object>) type.listOf();
    Object left = listType.castStorage(leftOperand, session);
    Object right = listType.castStorage(rightOperand, session);
    // A null side counts as an empty list, so the result is then a copy of the other side.
    int leftLength = left == null ? 0 : Array.getLength(left);
    int rightLength = right == null ? 0 : Array.getLength(right);
    // The array is created from the storage class's component type, so primitive arrays are joined
    // through reflection as well. For a left length of 2 and a right length of 1, the array has 3
    // slots: the left items go at 0 and 1, and the right item at 2.
    Object joined = Array.newInstance(listType.getStorageClass().getComponentType(), leftLength + rightLength);
    for (int i = 0; i < leftLength; i++) {
      Array.set(joined, i, Array.get(left, i));
    }
    for (int i = 0; i < rightLength; i++) {
      Array.set(joined, leftLength + i, Array.get(right, i));
    }
    return listType.valueOf(joined);
  }
}
