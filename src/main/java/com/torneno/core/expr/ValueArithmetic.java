/*
 * Each public method serves one compound assignment operator. The five numeric ones share combine,
 * which unwraps variants, picks a scalar or an item-by-item result, and hands each pair of numbers
 * to combineScalars; only division and power pass false for keepsIntegers.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;
import java.util.function.DoubleBinaryOperator;

/**
 * The arithmetic of the compound assignment operators ({@link Lex.Token}): the current value combined
 * with the right operand. Numbers combine as integers when both are integers (but for division and
 * powers), else as decimals; a list combines item by item with a list of its length or with a single
 * value. Concatenation appends text to text, or the right operand's items to a list.
 */
public final class ValueArithmetic {
  private ValueArithmetic() {}

  public static Value<?> assignPlus(Value<?> left, Value<?> right, Session session) {
    // Two integers sum as an integer, so 2 +: 3 gives the integer 5; an integer and a decimal, as
    // in 2 +: 0.5, give the decimal 2.5.
    return combine(left, right, Double::sum, true, session);
  }

  public static Value<?> assignMinus(Value<?> left, Value<?> right, Session session) {
    return combine(left, right, (a, b) -> a - b, true, session);
  }

  public static Value<?> assignMultiply(Value<?> left, Value<?> right, Session session) {
    return combine(left, right, (a, b) -> a * b, true, session);
  }

  public static Value<?> assignDivide(Value<?> left, Value<?> right, Session session) {
    // The result is a decimal even for two integers, so 7 /: 2 gives 3.5 rather than 3.
    return combine(left, right, (a, b) -> a / b, false, session);
  }

  public static Value<?> assignPower(Value<?> left, Value<?> right, Session session) {
    return combine(left, right, Math::pow, false, session);
  }

  public static Value<?> assignConcatString(Value<?> left, Value<?> right, Session session) {
    // A null on either side counts as empty text, so two nulls give an empty string rather than
    // null.
    String start = Type.STRING.castStorage(left, session);
    String end = Type.STRING.castStorage(right, session);
    return Type.STRING.valueOf((start == null ? "" : start) + (end == null ? "" : end));
  }

  public static Value<?> assignConcatArray(Value<?> left, Value<?> right, Session session) {
    Value<?> runtimeLeft = left.getRuntimeValue();
    // A left value of the null type takes its list type from the right operand, so appending to an
    // unset value still gives a typed list.
    Type<Object> listType = (Type<Object>) (runtimeLeft.getType() == Type.NULL ? right.getRuntimeValue().getType()
        : runtimeLeft.getType()).listOf();
    Object start = listType.castStorage(runtimeLeft, session);
    Object end = listType.castStorage(right, session);
    // Null storage counts as length zero. Both arrays are copied into a new one, with the left
    // items first.
    int startLength = start == null ? 0 : Array.getLength(start);
    int endLength = end == null ? 0 : Array.getLength(end);
    Object joined = Array.newInstance(listType.getStorageClass().getComponentType(), startLength + endLength);
    for (int i = 0; i < startLength; i++) {
      Array.set(joined, i, Array.get(start, i));
    }
    for (int i = 0; i < endLength; i++) {
      Array.set(joined, startLength + i, Array.get(end, i));
    }
    return listType.valueOf(joined);
  }

  private static Value<?> combine(Value<?> left, Value<?> right, DoubleBinaryOperator operator,
      boolean keepsIntegers, Session session) {
    Value<?> l = left.getRuntimeValue();
    Value<?> r = right.getRuntimeValue();
    if (!l.getType().isListType() && !r.getType().isListType()) {
      return combineScalars(l, r, operator, keepsIntegers, session);
    }
    // The length comes from whichever side is a list, and a single value on the other side is
    // reused for every item: [1, 2] +: 10 gives [11, 12].
    int length = l.getType().isListType() ? l.getLength() : r.getLength();
    if (l.getType().isListType() && r.getType().isListType() && l.getLength() != r.getLength()) {
      throw new IllegalArgumentException(
          "Cannot combine lists of different lengths: " + l.getLength() + " and " + r.getLength());
    }
    Value<?>[] items = new Value<?>[length];
    for (int i = 0; i < length; i++) {
      Value<?> a = l.getType().isListType() ? l.getType().elementValue(l.getValue(), i) : l;
      Value<?> b = r.getType().isListType() ? r.getType().elementValue(r.getValue(), i) : r;
      items[i] = combineScalars(a, b, operator, keepsIntegers, session);
    }
    // The result is a list of integers only when every item came out an integer. An empty list, or
    // any null or decimal item, makes it a list of decimals, and each item is then cast to that
    // element type.
    boolean integers = length > 0 && java.util.Arrays.stream(items).allMatch(v -> v.getType() == Type.INTEGER);
    Type<?> listType = integers ? Type.LIST_OF_INTEGER : Type.LIST_OF_DOUBLE;
    Object storage = Array.newInstance(listType.getStorageClass().getComponentType(), length);
    for (int i = 0; i < length; i++) {
      Array.set(storage, i, listType.getElementType().cast(items[i], session).getValue());
    }
    return ((Type<Object>) listType).valueOf(storage);
  }

  private static Value<?> combineScalars(Value<?> left, Value<?> right, DoubleBinaryOperator operator,
      boolean keepsIntegers, Session session) {
    Double a = Type.DOUBLE.castStorage(left, session);
    Double b = Type.DOUBLE.castStorage(right, session);
    // A null on either side gives a null decimal, whatever the operator.
    if (a == null || b == null) {
      return Type.DOUBLE.nullValue();
    }
    double result = operator.applyAsDouble(a, b);
    // The double result is narrowed with an int cast, which drops any fraction and clamps values
    // beyond the int range to its bounds.
    return keepsIntegers && left.getType() == Type.INTEGER && right.getType() == Type.INTEGER
        ? Type.INTEGER.valueOf((int) result) : Type.DOUBLE.valueOf(result);
  }
}
