package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;

/**
 * Retrieves a parameter from a map of parameters passed as a whole ({@code bind!params}): by its name with
 * domain, else by its name alone.
 */
class MapRetrieverWithFallback extends DictionaryRetrieverWithFallback {
  MapRetrieverWithFallback(ImmutableDictionary params) {
    // Same lookup as the dictionary form; only the accepted parameter type is narrower.
    super(params);
  }
}
