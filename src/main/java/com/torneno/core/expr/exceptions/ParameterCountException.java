package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** Thrown when a function is given fewer or more parameters than it takes. */
public class ParameterCountException extends ExpressionRuntimeException {
  private static final long serialVersionUID = 1L;

  public ParameterCountException(int min, int max, int given) {
    // Passes min, max and given, in that order, as the error code's arguments.
    super(ErrorCode.PARAMETER_COUNT, min, max, given);
  }

  /** Throws when the number of arguments is outside min..max. */
  public static void check(Value[] args, int min, int max) {
    // Bounds are inclusive: with min 1 and max 3, one to three arguments pass.
    if (args.length < min || args.length > max) {
      throw new ParameterCountException(min, max, args.length);
    }
  }
}
