package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

/** A reaction: an action run, when activated by its key, as the context's user. */
public interface ContextDependentReactionFunction {
  /** The key by which a call activates the reaction. */
  String getKey();

  /**
   * Runs the reaction on the arguments given, as the user of the context.
   */
  Value activate(Value[] args, AppianScriptContext context);
}
