package com.torneno.suiteapi.common.paging;

import java.io.Serializable;
import java.util.List;

/** Which page of results to return: its 0-based start index, its size, and the sort. */
public class PagingInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize) {
    this(startIndex, batchSize, List.of());
  }

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }
}
