package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.function.Function;

/**
 * Retrieves a parameter from a dictionary of parameters passed as a whole ({@code bind!params}): by its name
 * with domain, else by its name alone.
 */
class DictionaryRetrieverWithFallback implements Function<Id, Value> {
  private final Dictionary params;

  DictionaryRetrieverWithFallback(Dictionary params) {
    this.params = params;
  }

  @Override
  public Value apply(Id id) {
    // With no parameters, every lookup gives null.
    if (params == null) {
      return null;
    }
    Value value = params.get(id.toString(true));
    // The name with domain wins when both are present. Only a null lookup falls back to the name
    // alone.
    return value != null ? value : params.get(id.getOriginalKey());
  }
}
