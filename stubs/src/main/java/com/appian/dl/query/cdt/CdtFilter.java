// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.query.cdt;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.function.Function;

/** A filter of one field: equal to a value, one of a list of values, or between two values (both included). */
public final class CdtFilter implements CdtCriteria {
  private enum Operator { EQUALS, IN, BETWEEN }

  private final String field;
  private final Operator operator;
  private final TypedValue[] values;

  private CdtFilter(String field, Operator operator, TypedValue... values) {
    this.field = field;
    this.operator = operator;
    this.values = values;
  }

  public static CdtFilter eq(String field, TypedValue value) {
    return new CdtFilter(field, Operator.EQUALS, value);
  }

  /** The field's value is one of the values of the list. */
  public static CdtFilter in(String field, TypedValue values) {
    return new CdtFilter(field, Operator.IN, values);
  }

  public static CdtFilter between(String field, TypedValue from, TypedValue to) {
    return new CdtFilter(field, Operator.BETWEEN, from, to);
  }

  @Override
  public boolean matches(Function<String, Object> fieldValues) {
    Object value = fieldValues.apply(field);
    if (value == null) {
      return false;
    }
    switch (operator) {
      case EQUALS:
        return compare(value, values[0].getValue()) == 0;
      case IN:
        return Arrays.stream((Object[]) values[0].getValue()).anyMatch(v -> v != null && compare(value, v) == 0);
      default:
        return compare(value, values[0].getValue()) >= 0 && compare(value, values[1].getValue()) <= 0;
    }
  }

  /** Orders two values: nulls first, numbers by value whatever their class, others by their own order. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof Number x && b instanceof Number y) {
      boolean integral = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
      return integral ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
    }
    return ((Comparable) a).compareTo(b);
  }
}
