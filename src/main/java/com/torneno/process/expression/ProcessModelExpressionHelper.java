package com.torneno.process.expression;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.type.ExpressionableNamedTypedValue;

/**
 * Evaluates the expressions of a process model's parameters: a parameter's value may be given by an
 * expression over the others; this server's models give plain values (no expression engine of the
 * process design), so an expression evaluates to its own text.
 */
public class ProcessModelExpressionHelper {
  private final ServiceContext serviceContext;

  public ProcessModelExpressionHelper(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  /**
   * Null, empty and whitespace-only expressions all count as empty.
   */
  public static boolean isEmptyExpression(String expression) {
    return expression == null || expression.isBlank();
  }

  /** The bindings of the model's parameters that have plain values, by their process variable names. */
  public AppianBindings createBindings(Long pmId, String version, ExpressionableNamedTypedValue[] parameters) {
    AppianBindings bindings = new AppianBindings(Domain.PV);
    for (ExpressionableNamedTypedValue parameter : parameters) {
      // Null parameters and those given by an expression get no binding; only plain values are
      // bound.
      if (parameter != null && isEmptyExpression(parameter.getExpression())) {
        Type type = Type.getType(parameter.getInstanceType().intValue());
        bindings.put(new Id(Domain.PV, parameter.getName()), type.valueOf(parameter.getValue()));
      }
    }
    return bindings;
  }

  public Value evalValue(AppianScriptContext context, ExpressionableNamedTypedValue parameter) {
    // The expression's text comes back as a string value rather than its result, e.g. "=pv!a + 1"
    // stays that text.
    return Type.STRING.valueOf(parameter.getExpression());
  }
}
