package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

/** A group of functions, by their ids, that a configuration hands to the function repository. */
public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    // Keeps the map as given, so later changes to it show through getFunctions.
    this.functions = functions;
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
