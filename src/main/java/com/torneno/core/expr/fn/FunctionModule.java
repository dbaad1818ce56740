package com.torneno.core.expr.fn;

import com.torneno.core.expr.tree.GenericFunctionRepository;

/** A module that registers its functions into a function repository. */
public interface FunctionModule {
  /**
   * Each function the module offers must be added to the given repository here.
   */
  void registerFunctions(GenericFunctionRepository repo);
}
