// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.query;

/** A sort of query results by a field (or an aggregation's alias), ascending or descending. */
public final class SortInfo {
  private final String field;
  private final boolean ascending;

  private SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public static SortInfo asc(String field) {
    return new SortInfo(field, true);
  }

  public static SortInfo desc(String field) {
    return new SortInfo(field, false);
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }
}
