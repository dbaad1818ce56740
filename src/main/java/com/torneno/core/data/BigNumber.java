/*
 * Wraps a BigDecimal as a Number: each conversion to int, long, float or double uses BigDecimal's
 * own narrowing, and the text form is plain.
 */
package com.torneno.core.data;

import java.math.BigDecimal;

/** A number of any size and precision, as a value's storage. */
public final class BigNumber extends Number {
  private static final long serialVersionUID = 1L;

  private final BigDecimal value;

  public BigNumber(BigDecimal value) {
    this.value = value;
  }

  @Override
  public int intValue() {
    return value.intValue();
  }

  @Override
  public long longValue() {
    return value.longValue();
  }

  @Override
  public float floatValue() {
    return value.floatValue();
  }

  @Override
  public double doubleValue() {
    return value.doubleValue();
  }

  @Override
  public String toString() {
    // Plain notation has no exponent, so a value of 1E+3 prints as 1000.
    return value.toPlainString();
  }
}
