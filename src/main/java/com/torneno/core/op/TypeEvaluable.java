package com.torneno.core.op;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

/** Helpers for values of interface component types. */
public final class TypeEvaluable {
  private TypeEvaluable() {}

  /**
   * The component value given the id of the path where it was evaluated. This server defines no
   * interface component types (see {@link com.torneno.core.expr.fn.sail.RichTextTypes}), so the
   * value carries no id and is returned as it is.
   */
  public static Value assignUiComponentId(EvalPath evalPath, Value value, AppianScriptContext context) {
    // The path and context are unused, and the same value object comes back.
    return value;
  }
}
