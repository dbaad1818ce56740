/*
 * Evaluates a function call. eval receives the argument values from the body, finds the function
 * by id in the context's repository, and passes it the values rearranged into parameter order. A
 * keyword argument moves to its named parameter's position, other arguments keep their own, and
 * any gaps get a null value. A missing function, keywords on a function without parameter names,
 * or an unknown keyword each raise an ExpressionRuntimeException.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

/**
 * A call of the function of an id with arguments: the arguments' values, keyword ones put at their
 * parameters' positions, are handed to the function found in the context's repository.
 */
public class TreeEvaluable extends Tree {
  protected final Id id;
  /**
   * Kept beside the body for its keywords, which positional reads at the same index as the body
   * values.
   */
  protected final Args args;

  public TreeEvaluable(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, args.getTrees());
    this.id = id;
    this.args = args;
  }

  protected TreeEvaluable(TreeEvaluable copy, Type castType) {
    super(copy, castType);
    this.id = copy.id;
    this.args = copy.args;
  }

  protected TreeEvaluable(TreeEvaluable copy, Tree[] body) {
    super(copy, body);
    this.id = copy.id;
    this.args = copy.args;
  }

  public Id getId() {
    return id;
  }

  @Override
  public Tree withCastType(Type castType) {
    return sameCastType(castType) ? this : new TreeEvaluable(this, castType);
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new TreeEvaluable(this, body);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // The lookup runs on each evaluation, so the function registered at call time is the one used.
    Function function = context.getFunctionRepository().get(id);
    if (function == null) {
      throw new ExpressionRuntimeException(ErrorCode.FUNCTION_NOT_FOUND, id);
    }
    return function.eval(evalPath, positional(function, body), context);
  }

  /** The values in parameter order; a parameter that no argument names gets a null value. */
  private Value[] positional(Function function, Value[] body) {
    String[] keywords = args.getKeywords();
    // With no keywords the values pass through unchanged, even for a function that has no
    // parameter names.
    if (Arrays.stream(keywords).allMatch(keyword -> keyword == null)) {
      return body;
    }
    String[] names = function.getKeywords();
    if (names == null) {
      throw new ExpressionRuntimeException(ErrorCode.KEYWORDS_NOT_SUPPORTED, id);
    }
    Value[] values = new Value[0];
    for (int i = 0; i < body.length; i++) {
      int position = i;
      if (keywords[i] != null) {
        position = -1;
        for (int p = 0; p < names.length && position < 0; p++) {
          // Names match ignoring case, and the loop stops at the first match because position
          // becomes non-negative.
          position = names[p].equalsIgnoreCase(keywords[i]) ? p : -1;
        }
        if (position < 0) {
          throw new ExpressionRuntimeException(ErrorCode.UNKNOWN_KEYWORD, id, keywords[i]);
        }
      }
      // The array grows to the highest position used: (a, y: b) against names [x, y, z] gives [a,
      // b], and (z: c) alone gives [_, _, c].
      values = values.length > position ? values : Arrays.copyOf(values, position + 1);
      values[position] = body[i];
    }
    for (int p = 0; p < values.length; p++) {
      // Gaps left by keywords become Type.NULL null values; parameters past the highest position
      // used are not added.
      values[p] = values[p] == null ? Type.NULL.nullValue() : values[p];
    }
    return values;
  }
}
