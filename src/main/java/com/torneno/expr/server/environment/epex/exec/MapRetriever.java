package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.function.Function;

/** Retrieves a parameter from the parameters of a request, kept by their names with domain ({@code pv!name}). */
class MapRetriever implements Function<Id, Value> {
  private final ImmutableDictionary params;

  MapRetriever(ImmutableDictionary params) {
    this.params = params;
  }

  @Override
  public Value apply(Id id) {
    // There is no fallback: a parameter kept only under its bare name is not found.
    return params == null ? null : params.get(id.toString(true));
  }
}
