package com.torneno.suiteapi.common.paging;

import java.io.Serializable;

/** A sort of results: the field and its direction. */
public class SortInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String field;
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }
}
