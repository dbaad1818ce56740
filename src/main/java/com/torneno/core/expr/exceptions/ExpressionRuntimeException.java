/*
 * Unchecked evaluation error with an error code: the message-only constructor files the message
 * under EXPRESSION_ERROR, and the other passes its arguments with the code given.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** An error raised while an expression is evaluated. */
public class ExpressionRuntimeException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

  public ExpressionRuntimeException(String message) {
    super(ErrorCode.EXPRESSION_ERROR, message);
  }

  public ExpressionRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
