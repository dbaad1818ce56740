package com.torneno.type;

/** A named typed value whose value may be given by an expression (a process parameter of a model). */
public interface ExpressionableNamedTypedValue {
  String getName();

  Long getInstanceType();

  /**
   * Read only when getExpression is null or empty; otherwise the expression gives the value.
   */
  Object getValue();

  /** The expression giving the value, or null or empty when the value is given. */
  String getExpression();
}
