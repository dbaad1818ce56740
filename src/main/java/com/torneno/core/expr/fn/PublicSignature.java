package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.lang.reflect.Array;

/**
 * A function with a fixed signature: the arguments are cast to the parameter types, missing ones
 * (or of the null type) take the default parameters, and {@link #op} computes the result. When the function iterates
 * over lists, a list given for a parameter that does not take a whole list is evaluated item by
 * item, and the results form a list of the return type.
 */
public abstract class PublicSignature extends Function {
  private static final long serialVersionUID = 1L;

  private final Type<?> returnType;
  private final boolean iteratesOverLists;
  private final Type<?>[] parameterTypes;
  private final boolean[] takesWholeList;
  private Value[] defaultParameters;

  protected PublicSignature(
      Type<?> returnType, boolean iteratesOverLists, Type<?>[] parameterTypes, boolean[] takesWholeList) {
    this.returnType = returnType;
    this.iteratesOverLists = iteratesOverLists;
    this.parameterTypes = parameterTypes;
    this.takesWholeList = takesWholeList;
    // Defaults start all null, so a missing argument stays null unless setDefaultParameters fills
    // it.
    this.defaultParameters = new Value[parameterTypes.length];
  }

  protected void setDefaultParameters(Value[] defaultParameters) {
    // Indexed by parameter position, so it needs at least one entry per parameter.
    this.defaultParameters = defaultParameters;
  }

  protected abstract Value op(boolean[] scalar, Value[] params, AppianScriptContext context);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    Value[] params = new Value[parameterTypes.length];
    int iterations = -1;
    for (int i = 0; i < params.length; i++) {
      // Arguments beyond the parameters are ignored; a missing, null or null-typed one takes the
      // default.
      params[i] = i < value.length && value[i] != null && value[i].getType() != Type.NULL
          ? value[i].getRuntimeValue() : defaultParameters[i];
      // Only a non-null list on an iterated parameter sets the iteration count; a whole-list
      // parameter never does.
      if (iteratesOverLists && !takesWholeList[i] && params[i] != null
          && params[i].getType().isListType() && !params[i].isNull()) {
        int length = Array.getLength(params[i].getValue());
        // All iterated lists must share one length; lengths 3 and 2 fail.
        if (iterations >= 0 && iterations != length) {
          throw new ExpressionRuntimeException(ErrorCode.LIST_LENGTHS_DIFFER, getClass().getSimpleName());
        }
        iterations = length;
      }
    }
    // No iterated list: op runs once on all the parameters.
    if (iterations < 0) {
      return op(scalars(params), cast(params, -1, context), context);
    }
    // An empty iterated list gives an empty list of the return type without calling op.
    Object results = Array.newInstance(
        returnType.listOf().getStorageClass().getComponentType(), iterations);
    for (int item = 0; item < iterations; item++) {
      Value[] itemParams = cast(params, item, context);
      // The scalar flags come from the item parameters, so iterated slots read as scalars.
      Array.set(results, item, op(scalars(itemParams), itemParams, context).getValue());
    }
    return ((Type<Object>) returnType.listOf()).valueOf(results);
  }

  private boolean[] scalars(Value[] params) {
    boolean[] scalar = new boolean[params.length];
    for (int i = 0; i < params.length; i++) {
      // A missing parameter counts as scalar.
      scalar[i] = params[i] == null || !params[i].getType().isListType();
    }
    return scalar;
  }

  /** The parameters cast to their types; with an item, the iterated lists give that item. */
  private Value[] cast(Value[] params, int item, AppianScriptContext context) {
    Value[] cast = new Value[params.length];
    for (int i = 0; i < params.length; i++) {
      Value param = params[i];
      // Whole-list parameters pass through intact; other lists give their item-th element.
      if (item >= 0 && !takesWholeList[i] && param != null && param.getType().isListType()) {
        param = param.getType().elementValue(param.getValue(), item);
      }
      cast[i] = param == null ? null : parameterTypes[i].cast(param, context.getSession());
    }
    return cast;
  }
}
