package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** A function of the expression language, evaluated with its arguments' values. */
public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Stays null until a keyword helper or subclass sets it; null means calls cannot pass parameters
   * by name.
   */
  private String[] keywords;

  public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context)
      throws ScriptException;

  /** The parameters' names, in order, by which a call may pass them; null when it may not. */
  public String[] getKeywords() {
    return keywords;
  }

  protected void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  /** Throws when the number of arguments is outside min..max. */
  protected void check(Value[] values, int count) {
    // Exactly count arguments: check(values, 2) fails on 1 or 3.
    check(values, count, count);
  }

  protected void check(Value[] values, int min, int max) {
    // Inclusive bounds; the error names the concrete subclass, then min, max and the given count.
    if (values.length < min || values.length > max) {
      throw new ExpressionRuntimeException(ErrorCode.WRONG_NUMBER_OF_PARAMETERS,
          getClass().getSimpleName(), min, max, values.length);
    }
  }

  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    return Collections.emptyList();
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Supported in every environment unless a subclass narrows it.
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
