package com.torneno.core.type;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** Thrown when a value cannot be cast to a type. */
public class TypeCastException extends ExpressionRuntimeException {
  private static final long serialVersionUID = 1L;

  public TypeCastException(String fromTypeName, String toTypeName, Object details) {
    // Both type names and the details become the error code's arguments, in that order.
    super(ErrorCode.INVALID_CAST, fromTypeName, toTypeName, details);
  }
}
