package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The functions that expressions can call, by id. */
public class GenericFunctionRepository {
  /**
   * A concurrent map lets threads register and look up at once. Registering an id again replaces
   * its earlier function.
   */
  private final Map<Id, Function> functions = new ConcurrentHashMap<>();

  public void register(Id id, Function function) {
    functions.put(id, function);
  }

  /** The function of the id, or null when none is registered. */
  public Function get(Id id) {
    return functions.get(id);
  }
}
