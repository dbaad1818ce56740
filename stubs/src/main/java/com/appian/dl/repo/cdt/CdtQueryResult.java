// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.cdt;

import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

/** A query's results: records of the entity's datatype, or, aggregated, maps from column alias to value. */
public final class CdtQueryResult {
  private final List<TypedValue> results;

  public CdtQueryResult(List<TypedValue> results) {
    this.results = List.copyOf(results);
  }

  public List<TypedValue> getResults() {
    return results;
  }
}
