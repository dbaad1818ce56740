package com.torneno.process.epex.impl.datastrategy;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** How EPEx keeps values as process data. */
public final class ValueDataStrategy {
  /** The value kept for a null. */
  public static final Value NULL_VALUE = Type.NULL.nullValue();

  /**
   * Holds only the null constant; there are no instances.
   */
  private ValueDataStrategy() {}
}
